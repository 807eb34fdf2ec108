/*
 * Tests the home tab of MainActivity under Robolectric in one pass. It waits for the server
 * floors, checks their titles and that goods cards are bound, then clicks the marquee, a category
 * icon, a may-like card and both top bar buttons. After each click, next() reads the intent that
 * the click records. The assertions cover the started class and, where there is one, the extra it
 * carries.
 */
package com.melbenix.shop.ui.fragment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.ScanActivity
import com.melbenix.shop.ui.activity.bulletin.BulletinListActivity
import com.melbenix.shop.ui.activity.search.SearchActivity
import com.melbenix.shop.ui.activity.search.SearchResultActivity
import com.melbenix.shop.view.TopBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tab: floors from the server, and where its cards and top bar lead. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Returns and removes the next recorded intent.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun homeShowsEveryFloorAndItsCardsOpenTheirScreens() {
        MainActivity.launch(TestShop.host(), 0)
        val main = Robolectric.buildActivity(MainActivity::class.java, next()).setup().visible().get()
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        TestShop.idleUntil("the home floors") { TestShop.visibleTexts(home).contains("精品推荐") }
        val texts = TestShop.visibleTexts(home)
        // All four floor titles must be visible, not just the one that was waited for.
        assertTrue(texts.containsAll(listOf("限时抢购", "超值拼团", "精品推荐", "美妆个护")))
        // At least one text contains a catalogue name, which shows that goods cards were bound.
        assertTrue(texts.any { t -> TestShop.goodsNames.any { t.contains(it) } })

        // The flash-sale floor counts down; the bulletin marquee's line opens the bulletins.
        assertTrue(home.findViewWithTag<View>("FLOOR").findViewById<View>(R.id.cdv).isShown)
        val marquee = home.findViewById<ViewGroup>(R.id.marquee_view)
        // The marquee holds its lines as child views, and it must have at least one.
        assertTrue(home.findViewById<View>(R.id.ll_marquee).isShown && marquee.childCount > 0)
        marquee.getChildAt(0).performClick()
        assertEquals(BulletinListActivity::class.java.name, next().component?.className)

        // A category icon opens the results of that category.
        val categories = home.findViewById<RecyclerView>(R.id.rv_category)
        categories.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val byCategory = next()
        assertEquals(SearchResultActivity::class.java.name, byCategory.component?.className)
        // The first category icon passes c1.
        assertEquals("c1", byCategory.getStringExtra("categoryId"))

        // A may-like goods card opens its goods detail.
        val mayLike = home.findViewById<RecyclerView>(R.id.rv_may_like)
        mayLike.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = next()
        assertEquals(GoodsDetailActivity::class.java.name, detail.component?.className)
        // Any non-empty goodsId passes, so the test does not depend on which goods comes first.
        assertTrue(detail.getStringExtra("goodsId")!!.isNotEmpty())

        // The top bar: scan on the left, search in the middle.
        val topbar = home.findViewById<TopBar>(R.id.topbar)
        // The search field in the middle of the top bar opens the search screen when clicked,
        // rather than taking typed input.
        topbar.findViewById<View>(R.id.tv_topbar_search).performClick()
        assertEquals(SearchActivity::class.java.name, next().component?.className)
        topbar.findViewById<View>(R.id.iv_topbar_left).performClick()
        assertEquals(ScanActivity::class.java.name, next().component?.className)
    }
}
