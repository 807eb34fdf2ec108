/*
 * Shows the coupon list, which arrives in one request, and lets the user claim a coupon by tapping
 * it behind a login check. onViewReady wires pull-to-refresh, the list, an empty view and the item
 * click, then loads once with a loading indicator. Later reloads come from a refresh or from the
 * end of a claim, and run without the indicator. A claim sets the tapped bean's couponMemberState
 * to 1 and toasts the server message. The reload that follows replaces the list with what the
 * server returns.
 */
package com.melbenix.shop.ui.activity.coupon

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeDefWithResultCallbacks
import app.toast.ToastUtils.showToast
import com.melbenix.shop.R
import com.melbenix.shop.adapter.CouponPickerAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.CouponBean
import com.melbenix.shop.ui.activity.login.LoginActivity
import kotlinx.android.synthetic.main.activity_coupon_list.*

class CouponListActivity : BaseActivity() {

    // One adapter instance is kept for the activity's lifetime, and each successful load replaces
    // its data.
    private val adapter = CouponPickerAdapter(
        CouponPickerAdapter.Mode.MODE_GET
    )

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, CouponListActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_coupon_list
    }

    override fun onViewReady() {
        super.onViewReady()
        srl.setOnRefreshListener {
            getData(false, false)
        }
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        rv.itemAnimator = null
        rv.layoutAnimation = null
        adapter.emptyView = EmptyHelper.getMyCouponEmptyView(
            mContext,
            rv
        )
        // The click payload is untyped, so only CouponBean items start a claim.
        adapter.doOnChildItemClick { _, any, _, position ->
            if (any is CouponBean) {
                // The item is checked before the login gate, so it is checked whatever
                // checkLoginAction does next.
                adapter.check(position)
                LoginActivity.checkLoginAction(mContext) {
                    NetworkManager.couponApi().receiveCoupon(any.id)
                        .compose(getObservableTransformer())
                        .subscribeDefWithResultCallbacks(
                            mContext,
                            showLoading = false,
                            end = {
                                getData(false, false)
                            },
                            success = { _, response ->
                                any.couponMemberState = 1
                                showToast(response?.errorMessage)
                            }
                        )
                }
            }
        }
        // The whole list comes in one request, so loading more does nothing
        adapter.setOnLoadMoreListener({ }, rv)
        // Only this first load passes needLoading true; refreshes rely on the swipe spinner
        // instead.
        getData(false, true)
    }

    // Success replaces the data, expands every group and ends load-more, because the whole list
    // has arrived. End always clears the refresh spinner, and marks load-more failed only when
    // success is false.
    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        NetworkManager.couponApi().getCoupons()
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
                mContext,
                needLoading,
                success = {
                    adapter.setNewData(it as List<Any>?)
                    adapter.expandAll()
                    adapter.loadMoreEnd()
                },
                end = { success ->
                    if (!success) {
                        adapter.loadMoreFail()
                    }
                    srl.isRefreshing = false
                }
            )
    }

}
