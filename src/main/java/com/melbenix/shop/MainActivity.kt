/*
 * Hosts the shop's four main tabs in a view pager and keeps the tab buttons' selected state
 * matched to the pager page. Companion functions let other screens reach this screen. open either
 * switches the tab of an existing instance or launches a new one carrying a tabIndex extra. On
 * view ready it wires tab clicks, builds the four fragments, applies the requested tab, checks for
 * updates and requests storage permissions. Each resume may fetch a pop-up ad, with a shared flag
 * stopping repeat requests until a fetch fails or comes back empty.
 */
package com.melbenix.shop

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.core.app.ActivityCompat
import app.network.NetworkManager
import app.prefs.JumpProtocolHelper
import app.prefs.subscribeDefWithCallbacks
import app.update.dialog.UpdateHelper
import app.toast.ActivityStack
import app.image.glide.ImageRequests
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.AdBean
import com.melbenix.shop.bean.EnumAdPositionType
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.fragment.CartFragment
import com.melbenix.shop.ui.fragment.CategoryFragment
import com.melbenix.shop.ui.fragment.HomeFragment
import com.melbenix.shop.ui.fragment.MineFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    companion object {

        /**
         * 启动/切换 tab 标签时，需要传递序号，对应下面的序号控制
         */
        const val TAB_INDEX_HOME = 0
        const val TAB_INDEX_CATEGORY = 1
        const val TAB_INDEX_CART = 2
        const val TAB_INDEX_MINE = 3

        /**
         * 启动首页
         */
        fun launch(context: Context, tabIndex: Int = TAB_INDEX_HOME) {
            // Any existing instance is finished first, then a new one is started with the
            // "tabIndex" extra, the same key onViewReady reads from mBundle.
            ActivityStack.finishActivity(MainActivity::class.java)
            context.startActivity(
                Intent(context, MainActivity::class.java).putExtra(
                    "tabIndex",
                    tabIndex
                )
            )
        }

        /**
         * 切换标签项
         */
        fun switchTab(tabIndex: Int) {
            // The tab change reaches every MainActivity in the stack, so nothing happens when none
            // is present.
            ActivityStack.getStack().forEach {
                if (it is MainActivity) {
                    it.setCurrentItem(tabIndex)
                }
            }
        }

        fun open(context: Context, tabIndex: Int = TAB_INDEX_HOME) {
            // When finishUntil returns true, only the tab is switched; otherwise a new instance is
            // launched with the requested tab.
            val loaded = ActivityStack.finishUntil(MainActivity::class.java)
            if (loaded) {
                switchTab(tabIndex)
            } else {
                launch(context, tabIndex)
            }
        }

        /**
         * This flag lives in the companion, so it is shared by all instances. It is cleared before
         * each ad request and set back to true on an empty result, a failure or an exception, so a
         * later resume can retry.
         */
        var canShowPopAd = true
    }

    private val tabs: Array<View> by lazy {
        // The order matches the TAB_INDEX constants and the fragment list, so a tab's array index
        // is also its pager page.
        arrayOf<View>(tv_home, tv_category, fl_cart, tv_mine)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun autoStatusBarColor(): Boolean = false

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.iv_cancel -> {
                view_ad.visibility = View.GONE
            }

            R.id.tv_home, R.id.tv_category, R.id.fl_cart, R.id.tv_mine -> {
                // Only the tapped tab is selected, and the pager moves without animation; for
                // example, tapping fl_cart selects page 2.
                for ((tabIndex, tab) in tabs.withIndex()) {
                    val select = v.id == tab.id
                    if (select) {
                        vp.setCurrentItem(tabIndex, false)
                    }
                    tab.isSelected = select
                }
            }
        }
    }

    /**
     * 切换标签位置
     */
    private fun setCurrentItem(tabIndex: Int) {
        // Uses the same selection rule as onClick but works by index, for switchTab.
        for ((index, tab) in tabs.withIndex()) {
            tab.isSelected = (index == tabIndex)
        }
        vp.setCurrentItem(tabIndex, false)
    }

    override fun onViewReady() {
        super.onViewReady()
        setStatusBarColor(Color.TRANSPARENT, true)
        setFullscreen()

        for (v in tabs) {
            v.setOnClickListener(this)
        }

        tabs[vp.currentItem].isSelected = true

        val fragments = arrayListOf<BaseFragment>(
            HomeFragment.create(),
            CategoryFragment.newInstance(),
            CartFragment.newInstance(),
            MineFragment.create()
        )
        vp.adapter = FragmentViewPagerAdapter(
            supportFragmentManager, fragments
        )
        // Keeps all four fragments alive so switching tabs does not recreate them.
        vp.offscreenPageLimit = fragments.size

        // Falls back to the current page when there is no bundle or no tabIndex key. An
        // out-of-range index selects no tab in the loop below, and the line after the loop then
        // re-marks the current page's tab.
        val tabIndex = mBundle?.getInt("tabIndex", vp.currentItem) ?: vp.currentItem
        for ((index, v) in tabs.withIndex()) {
            val select = index == tabIndex
            if (select) {
                vp.setCurrentItem(index, false)
            }
            v.isSelected = select
        }

        tabs[vp.currentItem].isSelected = true

        //检查升级
        UpdateHelper.checkUpdate(this, false)

        // A tap on iv_cancel is handled in onClick, which hides the ad overlay.
        iv_cancel.setOnClickListener(this)

        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), 9098
        )
    }

    override fun onResume() {
        super.onResume()
        // Skips the request while an ad is already on screen.
        if (canShowPopAd && view_ad.visibility != View.VISIBLE) {
            // The flag is cleared before the call, so a resume that happens while the request is
            // pending does not start a second one.
            canShowPopAd = false
            NetworkManager.adApi().get(EnumAdPositionType.APT_FIRST_POP).compose(getObservableTransformer<BaseResponse<List<AdBean>>>()).subscribeDefWithCallbacks(
                mContext,
                false,
                success = { list ->
                    if (!list.isNullOrEmpty()) {
                        //已成功展示过，不再展示
                        canShowPopAd = false
                        // Only the first ad in the list is shown; tapping it jumps to its url and
                        // hides the overlay.
                        val ad = list[0]
                        iv_ad.setOnClickListener {
                            JumpProtocolHelper.jump(mContext, ad.url)
                            view_ad.visibility = View.GONE
                        }
                        ImageRequests.with(iv_ad).load(ad.image).into(iv_ad)
                        view_ad.visibility = View.VISIBLE
                    } else {
                        //若没取到数据，则允许下次重试
                        canShowPopAd = true
                    }
                },
                fail = {
                    canShowPopAd = true
                    true
                }, exception = { _, _ ->
                    canShowPopAd = true
                    true
                }
            )
        }
    }
}
