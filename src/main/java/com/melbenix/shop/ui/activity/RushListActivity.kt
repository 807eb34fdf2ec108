/*
 * Shows two pages of rush-sale lists in a pager, one for in-progress sales and one for waiting
 * sales, with a tab strip bound to that pager. Tapping the top bar's right text opens the rush
 * rule page in a web view.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumRushState
import com.melbenix.shop.ui.fragment.RushListFragment
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import kotlinx.android.synthetic.main.activity_rush_list.*

class RushListActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RushListActivity::class.java))
        }
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if (action == TopBar.Action.ACTION_RIGHT_TEXT) {
            WebViewActivity.start(mContext, NetworkManager.getRushRuleUrl())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_rush_list
    }

    override fun onViewReady() {
        super.onViewReady()
        // The fragment list and the title list are matched by position, so the first tab shows
        // RS_IN_PROGRESS and the second RS_WAITING; adding a page needs an entry in both lists.
        vp.adapter = FragmentViewPagerAdapter(
            supportFragmentManager, arrayListOf(
                RushListFragment.newInstance(EnumRushState.RS_IN_PROGRESS),
                RushListFragment.newInstance(EnumRushState.RS_WAITING)
            ), arrayListOf("立即抢购", "即将开始")
        )
        // This runs after the adapter is set, so the tab layout can take its tab count and titles
        // from that adapter.
        tab_layout.setupWithViewPager(vp)
    }

}
