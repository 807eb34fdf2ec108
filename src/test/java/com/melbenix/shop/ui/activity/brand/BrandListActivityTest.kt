/*
 * Opens the brand list and one brand's page against the test shop and checks how the page orders
 * and pages its goods. The first test follows a tap on the first brand through the brandId extra
 * of the started intent. It toggles the price sort twice, then switches to sales, comparing the
 * names of the laid-out rows each time. The second test copies goods g9 31 times for the length of
 * withCopies and checks that the page loads a second page when scrolled to its end.
 */
package com.melbenix.shop.ui.activity.brand

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.national.NationalBrandActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The brand list, and one brand's page with its goods sorted by price up and down. */
@RunWith(RobolectricTestRunner::class)
class BrandListActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun aBrandOpensItsPageWithGoodsSortedByPriceAndSales() {
        BrandListActivity.start(TestShop.host())
        val list = Robolectric.buildActivity(BrandListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the brands") { TestShop.visibleTexts(rv).contains("牧云乳业") }
        // The first adapter position is the brand whose name was just waited for.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals("b1", next.getStringExtra("brandId"))

        val brand = Robolectric.buildActivity(NationalBrandActivity::class.java, next).setup().visible().get()
        val goods = brand.findViewById<RecyclerView>(R.id.rv)
        // mapNotNull skips children without a tv_name view.
        fun names() = (0 until goods.childCount).mapNotNull { goods.getChildAt(it).findViewById<TextView>(R.id.tv_name)?.text?.toString() }
        // Brand b1 has four goods, so all four rows must be laid out before any order is compared.
        TestShop.idleUntil("the brand's goods") { names().size == 4 }
        assertEquals("牧云乳业", brand.findViewById<TextView>(R.id.tv_name).text.toString())

        // The first tap sorts by price rising; the second tap on the same view flips it to
        // falling.
        brand.findViewById<View>(R.id.fl_price).performClick()
        TestShop.idleUntil("price up") { names().firstOrNull() == "有机米粉 250g" }
        assertEquals("牧云婴儿配方奶粉1段 900g", names().last())
        brand.findViewById<View>(R.id.fl_price).performClick()
        TestShop.idleUntil("price down") { names().firstOrNull() == "牧云婴儿配方奶粉1段 900g" }
        assertEquals("有机米粉 250g", names().last())
        brand.findViewById<View>(R.id.tv_sales).performClick() // the page sends its price direction with every sort
        // goodsNames is 0-based, so 1, 2, 8 and 9 pick the first, second, eighth and ninth names.
        TestShop.idleUntil("best-selling first") { names() == listOf(1, 2, 8, 9).map { TestShop.goodsNames[it - 1] } }
    }

    @Test
    fun theBrandPageLoadsTheNextPageAtItsEnd() = TestShop.withCopies("goods", "g9", 31) {
        NationalBrandActivity.start(TestShop.host(), "b1")
        val brand = Robolectric.buildActivity(NationalBrandActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val goods = brand.findViewById<RecyclerView>(R.id.rv)
        // A lambda, so the adapter's size is read anew on each wait.
        val rows = { (goods.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size }
        // The first page holds 30 of the 35 rows.
        TestShop.idleUntil("the first page") { rows() == 30 }
        goods.scrollToPosition(goods.adapter!!.itemCount - 1)
        TestShop.idleUntil("the second page") { rows() == 35 } // b1's four goods and the 31 copies
    }
}
