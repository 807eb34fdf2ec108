/*
 * Tests click targets on the home tab of MainActivity under Robolectric. home() opens the tab,
 * waits for the floors and drains the intents already recorded. Each later click is then checked
 * through next(), which returns and removes the next recorded intent. Banner pages and floor cards
 * are found by walking the view tree, because their ids are not used. The cart is checked through
 * TestShop.cart() after the may-like add button is clicked.
 */
package com.melbenix.shop.ui.fragment

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.coupon.CouponListActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.view.AdView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tab's cards, the may-like add-to-cart button, the messages button and the banners. */
@RunWith(RobolectricTestRunner::class)
class HomeCardsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Each call removes the intent it returns and gives null when none is left.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    /**
     * After the drain, every intent the tests read comes from their own clicks.
     */
    private fun home(): View {
        MainActivity.launch(TestShop.host(), 0)
        val main = Robolectric.buildActivity(MainActivity::class.java, next()).setup().visible().get()
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        TestShop.idleUntil("the home floors") { TestShop.visibleTexts(home).contains("精品推荐") }
        shadowOf(Looper.getMainLooper()).idle()
        while (next() != null) Unit // the permission request of the main screen
        return home
    }

    @Test
    fun floorCardsOpenTheirGoodsAndTheBannersFollowTheirLinks() {
        TestShop.login()
        val home = home()
        // Walks up from the floor title to the nearest parent that holds an rv list and returns
        // that list's first card. findViewsWithText matches any view containing the text, and
        // first() takes the first match.
        fun floorCard(floor: String): View {
            var v: View = ArrayList<View>().also { home.findViewsWithText(it, floor, View.FIND_VIEWS_WITH_TEXT) }.first()
            while (v.findViewById<RecyclerView>(R.id.rv) == null) v = v.parent as View
            return v.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(0)!!.itemView
        }
        val opened = listOf("限时抢购", "超值拼团", "精品推荐").map { floor ->
            floorCard(floor).performClick()
            next().also { assertEquals(GoodsDetailActivity::class.java.name, it.component?.className) }.getStringExtra("goodsId")
        }
        // The flash-sale floor starts with g3, and the group and recommended floors both start
        // with g1.
        assertEquals(listOf("g3", "g1", "g1"), opened)

        val banners = home.findViewById<AdView>(R.id.ad_top)
        // Idling after the two banners load lets their pages attach before they are collected.
        TestShop.idleUntil("the banners") { banners.getAdapterCount() == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        val pages = ArrayList<View>().also { collect(banners, it) }
        // Each link is the started class plus its goodsId, or the class alone when there is no
        // goodsId. The result is a set, so the order of the pages and any repeated pages do not
        // matter.
        val links = pages.map { it.performClick(); next().let { i -> i.component?.className + (i.getStringExtra("goodsId") ?: "") } }.toSet()
        assertEquals(setOf(GoodsDetailActivity::class.java.name + "g1", CouponListActivity::class.java.name), links)

        home.findViewById<View>(R.id.iv_topbar_right).performClick()
        assertEquals(MessageCenterActivity::class.java.name, next().component?.className)
    }

    /**
     * Depth first, adding a view before its children.
     */
    private fun collect(v: View, into: MutableList<View>) {
        if (v.hasOnClickListeners()) into.add(v)
        if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it), into) }
    }

    @Test
    fun mayLikeAddToCartButton() {
        TestShop.loginWithEmptyCart()
        val home = home()
        // Whichever goods comes first in may-like is used; its shown name must match the single
        // cart row.
        val card = home.findViewById<RecyclerView>(R.id.rv_may_like).findViewHolderForAdapterPosition(0)!!.itemView
        val name = card.findViewById<TextView>(R.id.tv_name).text.toString()
        card.findViewById<View>(R.id.iv_add_cart).performClick()
        TestShop.idleUntil("the cart row") { TestShop.cart().isNotEmpty() }
        assertEquals(name, TestShop.cart().single().name)
    }
}
