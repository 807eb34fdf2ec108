/*
 * Displays coupons split by use state across three pager tabs, each backed by its own RecyclerView
 * and adapter and filled page by page from the coupon list API. The arrays adapters, couponStates,
 * couponTitle and currentPage are parallel, so one tab index selects an entry from each.
 * onViewReady builds the lists, wires them to the pager and tab strip, then requests page 1 for
 * every tab. A successful redeem from the top bar reloads the first tab.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lihb.customviewpager.CustomViewPager
import com.lihb.customviewpager.adapter.SimpleViewPagerAdapter
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.adapter.CouponPickerAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.CouponBean
import com.melbenix.shop.bean.EnumCouponUseState
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.dialog.RedeemCouponDialog
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeDefWithResult
import app.toast.KeyboardUtil
import app.toast.ScreenUtil
import app.toast.ToastUtils

class MyCouponActivity : BaseActivity() {

    /**
     * One adapter per tab, in the same order as couponStates; all three use MODE_MY.
     */
    private val adapters = arrayOf(
        CouponPickerAdapter(CouponPickerAdapter.Mode.MODE_MY),
        CouponPickerAdapter(CouponPickerAdapter.Mode.MODE_MY),
        CouponPickerAdapter(CouponPickerAdapter.Mode.MODE_MY)
    )
    /**
     * Maps a tab index to the use state sent with each list request; index 0 is also the tab
     * reloaded after a redeem.
     */
    private val couponStates = arrayOf(EnumCouponUseState.CMS_UNUSED, EnumCouponUseState.CMS_USED, EnumCouponUseState.CMS_INVALID)
    private val couponTitle = arrayOf("未使用", "已使用", "已失效")
    /**
     * Holds the page the server last reported for each tab. It is 0 before the first response.
     */
    private val currentPage = arrayOf(0, 0, 0)

    companion object {
        fun start(context: Context) {
            // Passes the launch intent to LoginActivity.checkLoginJump instead of starting the
            // activity directly.
            LoginActivity.checkLoginJump(context, Intent(context, MyCouponActivity::class.java))
        }
    }

    /**
     * Builds the list page for one tab and binds it to adapters[index], together with its empty
     * view and load-more hook.
     */
    private fun createRecycleView(index: Int): RecyclerView {
        val rv = RecyclerView(mContext)
        rv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        rv.setPadding(
            0, ScreenUtil.dpToPx(mContext, 5f),
            0, ScreenUtil.dpToPx(mContext, 24f)
        )
        // The list has 5dp padding at the top and 24dp at the bottom, and with clipping off, rows
        // scroll through the padded area instead of being cut at it.
        rv.clipToPadding = false
        rv.adapter = adapters[index]
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.animation = null
        rv.itemAnimator = null
        adapters[index].emptyView = EmptyHelper.getMyCouponEmptyView(mContext, rv)
        adapters[index].doOnChildItemClick { _, _, view, _ ->
            when (view.id) {
                R.id.tv_get -> {
                    MainActivity.open(mContext)
                }
            }
        }
        // Reaching the end of this list fetches the next page for the same tab without a loading
        // indicator.
        adapters[index].setOnLoadMoreListener({
            getData(index, loadMore = true, needLoading = false)
        }, rv)
        return rv
    }

    /**
     * On success, the tab's page counter takes the page the server reported, or keeps its old
     * value when the response is null.
     */
    private fun getData(index: Int, loadMore: Boolean, needLoading: Boolean) {
        // A refresh asks for page 1, load-more for the next page, as MyIntegralActivity does.
        NetworkManager.couponApi().listCoupon(couponStates[index], if (loadMore) currentPage[index] + 1 else 1)
                .compose(getObservableTransformer<BaseResponse<PageListBean<CouponBean>>>())
                .subscribeDefWithCallbacks(
                    mContext,
                    needLoading,
                    success = {
                        currentPage[index] = it?.currentPage ?: currentPage[index]
                        if (loadMore) {
                            // Load-more appends rows; a null body or list appends nothing.
                            adapters[index].addData(it?.list ?: emptyList())
                        } else {
                            // Only a refresh rewrites the tab text with the total, so a total of 4
                            // on tab 0 gives 未使用(4); a missing tab is skipped.
                            findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)?.text =
                                "${couponTitle[index]}(${it?.total ?: 0})"
                            adapters[index].setNewData(it?.list)
                        }
                        if (it?.hasNext() == true) {
                            // When hasNext is true, load-more stays available; when it is false or
                            // the response is null, the list is marked as ended.
                            adapters[index].loadMoreComplete()
                        } else {
                            adapters[index].loadMoreEnd()
                        }
                    },
                    end = {
                        if (!it) {
                            // The end callback receives a flag, and when that flag is false the
                            // pending load-more is marked as failed.
                            adapters[index].loadMoreFail()
                        }
                    }
                )
    }

    private fun showRedeemDialog() {
        val dialog = RedeemCouponDialog(mContext) { redeemCode, dialog ->
            KeyboardUtil.hideKeyboard(this)
            // After hiding the keyboard, the redeem request runs; only success dismisses the
            // dialog, reloads tab 0 from page 1 and toasts the response's errorMessage.
            NetworkManager.couponApi().redeemCoupon(redeemCode)
                    .compose(getObservableTransformer<BaseResponse<Any>>())
                    .subscribeDefWithResult(
                        mContext,
                        success = { _, response ->
                            getData(0, false, false)
                            ToastUtils.showToast(response?.errorMessage)
                            dialog.dismiss()
                        }
                    )
        }
        dialog.show()
    }

    override fun getLayoutId(): Int = R.layout.activity_my_coupon

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            TopBar.Action.ACTION_RIGHT_TEXT -> showRedeemDialog()
            else -> {
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        val pages = listOf(0, 1, 2).map {
            createRecycleView(it)
        }
        findViewById<CustomViewPager>(R.id.vp).let {
            it.adapter = SimpleViewPagerAdapter(pages, couponTitle.toList())
            // Set to the number of tabs so the pager is asked to keep every tab's list instead of
            // rebuilding it.
            it.offscreenPageLimit = adapters.size
            findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(it)
        }
        // The titles set by setupWithViewPager stay until each tab's page-1 response succeeds and
        // replaces them with the title-with-total text.
        couponStates.forEachIndexed { index, _ ->
            getData(index, false, false)
        }
    }
}
