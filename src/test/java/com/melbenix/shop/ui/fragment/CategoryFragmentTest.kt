/*
 * Tests the category tab of MainActivity under Robolectric. The left list shows the top
 * categories, and the right list shows the chosen category's section titles and icons. The test
 * switches the category, then clicks an icon and reads the keyword and categoryId extras of the
 * SearchResultActivity intent that the click records.
 */
package com.melbenix.shop.ui.fragment

import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.search.SearchResultActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The category tab: top categories, the chosen one's sections and icons, an icon opens its results. */
@RunWith(RobolectricTestRunner::class)
class CategoryFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun categoriesSectionsAndAnIconOpenItsResults() {
        // Tab index 1 selects the category tab.
        MainActivity.launch(TestShop.host(), 1)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val tab = main.supportFragmentManager.fragments.first { it is CategoryFragment }.requireView()
        val left = tab.findViewById<RecyclerView>(R.id.rv_category)
        val right = tab.findViewById<RecyclerView>(R.id.rv_detail)
        // 面霜 appearing on the right shows that the first category's detail has loaded.
        TestShop.idleUntil("the categories") { TestShop.visibleTexts(right).contains("面霜") }
        assertEquals(listOf("美妆个护", "母婴用品", "食品保健", "家居生活"), TestShop.visibleTexts(left))
        // visibleTexts lists section titles and icon labels together in display order.
        assertEquals(listOf("面部护理", "面霜", "面膜", "彩妆", "口红"), TestShop.visibleTexts(right))

        left.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Idling lets the second category's detail rows bind before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("奶粉辅食", "奶粉", "辅食", "洗护", "婴儿洗护"), TestShop.visibleTexts(right))

        (0 until right.childCount).map { right.getChildAt(it) }
            .first { TestShop.visibleTexts(it) == listOf("奶粉") }.performClick()
        val results = shadowOf(app).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, results.component?.className)
        // The icon passes its own category id and its label as the keyword.
        assertEquals("c211", results.getStringExtra("categoryId"))
        assertEquals("奶粉", results.getStringExtra("keyword"))
    }
}
