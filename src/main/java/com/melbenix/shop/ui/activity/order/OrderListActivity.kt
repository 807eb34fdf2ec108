/*
 * Hosts the order list as a tab strip over a pager, with one OrderListFragment per Index in
 * TypesProvider order. It opens on the page passed as "position". Tab labels start with zero
 * counts. getData fetches order statistics and rewrites those labels; it runs on every onResume
 * and whenever onOrderStateChange is called.
 */
package com.melbenix.shop.ui.activity.order

import android.content.Context
import android.content.Intent
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumOrderState
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.ui.fragment.OrderListFragment
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_order_list.*

class OrderListActivity : BaseActivity() {
    // position is the pager page to open and must equal the entry's index in TypesProvider's
    // array. label is the order-state string handed to the fragment, and it is null for ALL.
    enum class Index(val position: Int, val label: String?) {
        ALL(0, null),
        PENDING_PAY(1, EnumOrderState.OS_WAIT_FOR_PAY.toString()),
        BE_DELIVERED(2, EnumOrderState.OS_WAIT_FOR_DELIVERY.toString()),
        BE_RECEIVED(3, EnumOrderState.OS_WAIT_FOR_CONFIRM.toString()),
        BE_APPRAISAL(4, EnumOrderState.OS_WAIT_FOR_COMMENT.toString()),
    }

    companion object {
        /**
         * Stores the page under the "position" extra, the same key onViewReady reads back from
         * mBundle. The intent goes to LoginActivity.checkLoginJump rather than being started here.
         */
        fun start(context: Context, index: Index = Index.ALL) {
            LoginActivity.checkLoginJump(context, Intent(context, OrderListActivity::class.java)
                    .putExtra("position", index.position))
        }
    }

    private val types by lazy(TypesProvider)

    override fun getLayoutId() = R.layout.activity_order_list

    private fun getData() {
        NetworkManager.orderApi().getStatistics()
                .compose(getObservableTransformer())
                .subscribeDef(mContext, false, success = {
                    it?.let { bean ->
                        for (i in 0..tab_layout.tabCount) {
                            val tab = tab_layout.getTabAt(i)
                            when (i) {
                                0 -> tab?.text = "全部"
                                1 -> tab?.text = "待付款(${bean.orderNums[0]})"
                                2 -> tab?.text = "待发货(${bean.orderNums[1]})"
                                3 -> tab?.text = "待收货(${bean.orderNums[2]})"
                                4 -> tab?.text = "待评价(${bean.orderNums[3]})"
                                else -> tab?.text = ""
                            }
                        }
                    }
                })
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if (action == TopBar.Action.ACTION_RIGHT) {
            MessageCenterActivity.start(mContext)
        }
    }

    fun onOrderStateChange(): Unit = getData()

    override fun onResume() {
        super.onResume()
        getData()
    }

    override fun onViewReady() {
        super.onViewReady()
        val fragments = arrayListOf<OrderListFragment>()
        val titles = arrayListOf<String>()
        types.forEach {
            fragments.add(OrderListFragment.newInstance(it.label))
            titles.add(when (it) {
                Index.ALL -> "全部"
                Index.PENDING_PAY -> "待付款(0)"
                Index.BE_DELIVERED -> "待发货(0)"
                Index.BE_RECEIVED -> "待收货(0)"
                Index.BE_APPRAISAL -> "待评价(0)"
            })
        }
        vp.adapter = FragmentViewPagerAdapter(supportFragmentManager, fragments, titles)
        // The limit equals the page count, so every fragment stays alive while the user switches
        // tabs.
        vp.offscreenPageLimit = fragments.size
        vp.setCurrentItem(mBundle?.getInt("position", 0) ?: 0, false)
        for (title in titles) {
            tab_layout.addTab(tab_layout.newTab().setText(title))
        }
        tab_layout.setupWithViewPager(vp)
    }
}
