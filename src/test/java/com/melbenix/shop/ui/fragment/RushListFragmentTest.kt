/*
 * A Robolectric test of the flash-sale screen and its two RushListFragment tabs. A running item's
 * action opens goods detail, and an upcoming item's action sets a reminder; a second press is
 * refused. The activity is built from the intent that RushListActivity.start produced, so it gets
 * whatever extras start put there.
 */
package com.melbenix.shop.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.RushListActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Flash sale: the running tab's buy opens the goods, an upcoming item sets a reminder once. */
@RunWith(RobolectricTestRunner::class)
class RushListFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun buyOpensTheGoodsAndAnUpcomingItemSetsAReminderOnce() {
        TestShop.login()
        RushListActivity.start(TestShop.host())
        val rush = Robolectric.buildActivity(RushListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // Each tab's root view, in the order the fragment manager holds them. The first is
        // expected to be the running sale and the second the upcoming one.
        val tabs = rush.supportFragmentManager.fragments.filterIsInstance<RushListFragment>().map { it.requireView() }
        // This is null until the list has bound its first row, hence the wait below.
        fun firstRow(tab: View) = tab.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(0)?.itemView
        TestShop.idleUntil("both flash-sale tabs") { tabs.size == 2 && tabs.all { firstRow(it) != null } }
        assertEquals("距结束", tabs[0].findViewById<TextView>(R.id.tv_countdown_tip).text.toString())
        assertEquals("距开始", tabs[1].findViewById<TextView>(R.id.tv_countdown_tip).text.toString())

        firstRow(tabs[0])!!.findViewById<View>(R.id.tv_action).performClick()
        val goods = shadowOf(app).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, goods.component?.className)
        // The first running item is expected to be goods g3, passed as the goodsId extra.
        assertEquals("g3", goods.getStringExtra("goodsId"))

        firstRow(tabs[1])!!.findViewById<View>(R.id.tv_action).performClick()
        TestShop.idleUntil("the reminder") { ShadowToast.getTextOfLatestToast() == "设置提醒成功，开抢时通知您" }
        // Pressing the same upcoming item again must not set a second reminder.
        firstRow(tabs[1])!!.findViewById<View>(R.id.tv_action).performClick()
        TestShop.idleUntil("the second reminder refused") { ShadowToast.getTextOfLatestToast() == "已设置过提醒" }
    }
}
