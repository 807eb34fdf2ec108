/*
 * Exercises the national pavilion screens. The pavilion home is reached from the home tab's
 * `iv_national` button and shows regions, brands and a may-like list, each filled by its own load.
 * Tapping a region opens that pavilion. Its brand and goods adapters are checked in id order, and
 * taps on their rows start the brand screen and goods detail with the tapped id. A second test
 * makes a brand screen's sort reload fail by pointing the base URL at an unreachable address. It
 * then checks that the load-more row at the end of the old list offers no retry.
 */
package com.melbenix.shop.ui.activity.national

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.adapter.national.NationalHomeBrandAdapter
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The pavilion home from the home tab, and one pavilion with its brands and goods. */
@RunWith(RobolectricTestRunner::class)
class NationalPavilionActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Takes the next started intent off the application's queue; each call consumes one.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun pavilionHomeThenOnePavilionWithItsBrandsAndGoods() {
        MainActivity.launch(TestShop.host(), 0)
        val main = Robolectric.buildActivity(MainActivity::class.java, next()).setup().visible().get()
        main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView().findViewById<View>(R.id.iv_national).performClick()
        var intent = next()
        // Skips any intents started before the pavilion screen until the pavilion one is reached.
        while (intent.component?.className != NationalPavilionActivity::class.java.name) intent = next()
        val pavilions = Robolectric.buildActivity(NationalPavilionActivity::class.java, intent).setup().visible().get()
        val regions = pavilions.findViewById<RecyclerView>(R.id.rv_region)
        TestShop.idleUntil("the pavilions") { TestShop.visibleTexts(regions).contains("日本") }
        assertTrue(TestShop.visibleTexts(pavilions.findViewById(R.id.rv_brand)).containsAll(listOf("牧云乳业", "樱花堂")))
        // The may-like list fills separately from regions and brands, so it gets its own wait.
        TestShop.idleUntil("the may-like goods") { pavilions.findViewById<RecyclerView>(R.id.rv_may_like).adapter!!.itemCount > 0 }

        TestShop.tap(regions, "日本")
        val pavilion = Robolectric.buildActivity(NationalHomeActivity::class.java, next()).setup().visible().get()
        TestShop.idleUntil("the pavilion") { pavilion.findViewById<TextView>(R.id.tv_name).text == "日本馆" }
        assertEquals("匠心好物 · 精致生活", pavilion.findViewById<TextView>(R.id.tv_label).text.toString())
        val brands = pavilion.findViewById<RecyclerView>(R.id.rv_brand)
        // The brand and goods adapters hold exactly these ids, in this order, for the Japan
        // pavilion.
        assertEquals(listOf("b3", "b4"), (brands.adapter as NationalHomeBrandAdapter).data.map { it.id })
        val goods = pavilion.findViewById<RecyclerView>(R.id.rv_goods)
        assertEquals(listOf("g5", "g6", "g7", "g11"), (goods.adapter as GoodsGridAdapter).data.map { it.id })

        // Running the main looper lets the lists lay out, so `findViewHolderForAdapterPosition`
        // finds holders for positions 0 and 1.
        shadowOf(Looper.getMainLooper()).idle()
        brands.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Position 1 of the brand list is b4, and its tap passes that id as "brandId".
        assertEquals("b4", next().getStringExtra("brandId"))
        goods.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        next().let {
            assertEquals(GoodsDetailActivity::class.java.name, it.component?.className)
            assertEquals("g5", it.getStringExtra("goodsId"))
        }
    }

    @Test
    fun aBrandSortThatFailsToLoadOffersNoRetryOfItsFirstPageBelowTheOldList() {
        NationalBrandActivity.start(TestShop.host(), "b3")
        val brand = TestShop.open(NationalBrandActivity::class.java)
        val rv = brand.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the brand's goods") { (rv.adapter as GoodsGridAdapter).data.isNotEmpty() }
        // Clearing earlier toasts means the wait below sees only the toast raised by the failed
        // sort.
        ShadowToast.reset()
        // Port 1 on the loopback address has nothing listening, so the sort request fails. The
        // finally block puts the real base URL back even if the wait times out.
        System.setProperty("shop.baseUrl", "http://127.0.0.1:1/") // the network gone
        try {
            brand.findViewById<View>(R.id.tv_sales).performClick()
            TestShop.idleUntil("the failure") { ShadowToast.getLatestToast() != null }
        } finally {
            System.setProperty("shop.baseUrl", TestShop.baseUrl)
        }
        // The last adapter position is the load-more row beneath the goods already shown.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1) // the load-more row
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(TestShop.visibleTexts(rv).contains("加载失败，点击重试"))
    }
}
