/*
 * Tests the mine tab for a new account under Robolectric. The account data is set up through the
 * APIs first: an address, a clearance, and two submitted orders, one of them a group order. Then
 * the badges, the latest order card, the group banner, the may-like grid and the ad are checked,
 * and each click target is followed through the recorded intent. A second test adds a favorite and
 * follows it from the menu count to the goods detail. clickable finds the first view with a click
 * listener inside the ad, because the ad's pages have no known ids.
 */
package com.melbenix.shop.ui.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.FavoritesActivity
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.brand.BrandListActivity
import com.melbenix.shop.ui.activity.group.GroupShoppingActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity
import com.melbenix.shop.view.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The mine tab of an account with orders (badges, latest order, group banner), its ad and may-like grid; favorites open the goods. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.newUser()
    }

    /**
     * Removes the next recorded intent and keeps only its class name.
     */
    private fun next(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun ordersBadgesLatestOrderGroupBannerAdAndMayLike() {
        // The address is created before any order is submitted.
        NetworkManager.addressApi().addAddress("王五", "13900000002", "110000", "北京市", "110100", "北京市", "110101", "东城区", "长安街3号", 1).blockingFirst()
        // The clearance id is read from the reply's data map under id and passed to the group
        // order.
        val clearance = (NetworkManager.clearanceApi().addClearance("王五", "11010119900307123X", "upload/a.png", "upload/b.png")
            .blockingFirst().data as Map<*, *>)["id"] as String
        // Neither order is paid, so the pay badge counts 2 and the delivered badge stays hidden.
        TestShop.submitOrder("s10a" to 1)
        TestShop.submitOrder("s8a" to 1, type = 2, clearance = clearance) // opens a group

        val mine = TestShop.mineTab()
        // The badges appear only once the order counts load, so the test waits for them first.
        TestShop.idleUntil("the badges") { mine.findViewById<TextView>(R.id.tv_dot_pay).isShown }
        assertEquals("2", mine.findViewById<TextView>(R.id.tv_dot_pay).text.toString())
        assertTrue(!mine.findViewById<View>(R.id.tv_dot_delivered).isShown)
        TestShop.idleUntil("the group banner") { mine.findViewById<TextView>(R.id.tv_group).isShown }
        // The one group order gives the count 1 in the banner.
        assertEquals("您还有1个团购订单未成团", mine.findViewById<TextView>(R.id.tv_group).text.toString())
        assertEquals("待付款", mine.findViewById<TextView>(R.id.tv_goods_status).text.toString())
        val mayLike = mine.findViewById<RecyclerView>(R.id.rv_may_like)
        // May-like loads separately; its first card must show a catalogue name.
        TestShop.idleUntil("may like") { mayLike.childCount > 0 }
        assertTrue(mine.findViewById<View>(R.id.tv_may_like).isShown)
        assertTrue(TestShop.visibleTexts(mayLike.getChildAt(0)).any { it in TestShop.goodsNames })

        mine.findViewById<View>(R.id.tv_dot_pay).performClick()
        // The badge and the latest order card both open the order list, and the group banner opens
        // the group screen.
        val orders = shadowOf(app).nextStartedActivity
        assertEquals(OrderListActivity::class.java.name, orders.component?.className)
        mine.findViewById<View>(R.id.view_goods).performClick()
        assertEquals(OrderListActivity::class.java.name, next())
        mine.findViewById<View>(R.id.view_group_bg).performClick()
        assertEquals(GroupShoppingActivity::class.java.name, next())

        val ad = mine.findViewById<AdView>(R.id.ad_view)
        // Waits for one ad and for a clickable view inside it, since the page attaches after the
        // adapter fills.
        TestShop.idleUntil("the ad") { ad.getAdapterCount() == 1 && clickable(ad) != null }
        clickable(ad)!!.performClick() // position 4: the brand list
        assertEquals(BrandListActivity::class.java.name, next())
    }

    /**
     * Returns the view itself when it has a listener, otherwise the first match among its children
     * depth first, or null when none has one.
     */
    private fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    @Test
    fun favoritesOpenTheGoods() {
        // One favorite makes the menu row read exactly 收藏夹 and 1.
        NetworkManager.favoriteApi().addFavorite("g5").blockingFirst()
        val menu = TestShop.mineTab().findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the menu") { (0 until menu.childCount).any { TestShop.visibleTexts(menu.getChildAt(it)) == listOf("收藏夹", "1") } }
        TestShop.tap(menu, "收藏夹")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FavoritesActivity::class.java.name, next.component?.className)
        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java, next).setup().visible().get()
        val rv = favorites.findViewById<RecyclerView>(R.id.rv)
        // goodsNames is indexed from zero.
        val name = TestShop.goodsNames[4] // g5
        TestShop.idleUntil("the favorite") { rv.childCount > 0 && TestShop.visibleTexts(rv.getChildAt(0)).contains(name) }
        // The click goes to view_click inside the row, not to the row itself.
        rv.getChildAt(0).findViewById<View>(R.id.view_click).performClick()
        val goods = shadowOf(app).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, goods.component?.className)
        assertEquals("g5", goods.getStringExtra("goodsId"))
    }
}
