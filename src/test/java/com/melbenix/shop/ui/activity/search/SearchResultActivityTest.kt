/*
 * Exercises the search result grid under Robolectric. Each test opens SearchResultActivity through
 * its own start method via open and then reads the GoodsGridAdapter's data. Most steps click a
 * control and then wait through TestShop.idleUntil until the grid holds an exact list. The filter
 * drawer must be animated open before its choices can be tapped, and its confirm and reset buttons
 * apply and clear whatever brand, price and promotion are chosen. Goods are named by catalogue
 * number through TestShop.goodsNames or by id.
 */
package com.melbenix.shop.ui.activity.search

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Search results: paging, the sort orders, the filter drawer and add to cart from the grid. */
@RunWith(RobolectricTestRunner::class)
class SearchResultActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Builds the activity from the intent that start recorded; a null keyword with no category and
     * isRecommend false lists the whole catalogue.
     */
    private fun open(keyword: String?, categoryId: String? = null, isRecommend: Boolean = false): SearchResultActivity {
        SearchResultActivity.start(TestShop.host(), keyword, categoryId, isRecommend)
        return Robolectric.buildActivity(SearchResultActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
    }

    private fun SearchResultActivity.rv() = findViewById<RecyclerView>(R.id.rv)

    /** The names the grid holds (its adapter's rows, bound or not). */
    private fun SearchResultActivity.names() = (rv().adapter as com.melbenix.shop.adapter.goods.GoodsGridAdapter).data.map { it.name!! }

    /**
     * The lambda names the 35 entries 翻页鱼油 1 to 35, so the final order shows both pages in
     * sequence with no row repeated or lost.
     */
    @Test
    fun scrollingToTheEndLoadsTheNextPage() = TestShop.withCopies("goods", "g4", 35, { addProperty("name", "翻页鱼油 $it") }) {
        val results = open("翻页鱼油")
        TestShop.idleUntil("the first page") { results.names().size == 30 }
        // The first page holds 30 rows, so scrolling to position 30 asks for the next page, which
        // brings the last 35 - 30 = 5 rows.
        results.rv().scrollToPosition(30)
        TestShop.idleUntil("the second page") { results.names().size == 35 }
        assertEquals((1..35).map { "翻页鱼油 $it" }, results.names())
    }

    @Test
    fun eachSortOrderAndTheFilterDrawer() {
        // Every sort below is checked against all 11 goods.
        val results = open(null)
        TestShop.idleUntil("every goods") { results.names().size == 11 }
        // sortBy clicks one control and waits for the exact order. goodsNames is indexed from
        // zero, so goods g10 is goodsNames[9], hence it - 1.
        fun sortBy(id: Int, vararg ids: Int) {
            results.findViewById<View>(id).performClick()
            val names = ids.map { TestShop.goodsNames[it - 1] } // goods g<n> of the catalogue
            TestShop.idleUntil("sorted as $names") { results.names() == names }
        }
        sortBy(R.id.tv_sales, 10, 6, 3, 4, 5, 1, 7, 2, 8, 9, 11)
        sortBy(R.id.tv_new, 10, 5, 9, 3, 7, 2, 1, 4, 8, 6, 11)
        // A second click on fl_price reverses the order: 9, 8, 6 … 1 becomes 1, 2, 5 … 9, exactly
        // backwards.
        sortBy(R.id.fl_price, 9, 8, 6, 10, 4, 11, 7, 3, 5, 2, 1)
        sortBy(R.id.fl_price, 1, 2, 5, 3, 7, 11, 4, 10, 6, 8, 9)
        // Default brings back catalogue order, g1 to g11.
        sortBy(R.id.tv_default, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)

        // The drawer: brand 樱花堂 and price 100 to 200, then promotion 新品特惠 as well.
        results.findViewById<View>(R.id.tv_topbar_right).performClick()
        val filter = results.findViewById<RecyclerView>(R.id.rv_filter)
        // Twenty 50 ms steps advance the main looper one second in all. Drawing the window into an
        // off-screen 320 by 470 bitmap at each step renders the drawer as it moves, so its choices
        // are laid out before they are looked for.
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); results.window.decorView.draw(canvas) } // the drawer slides in, frame by frame
        TestShop.idleUntil("the filter choices") { TestShop.visibleTexts(filter).contains("樱花堂") }
        TestShop.tap(filter, "樱花堂")
        results.findViewById<EditText>(R.id.et_price_min).setText("100")
        results.findViewById<EditText>(R.id.et_price_max).setText("200")
        // Confirm applies the brand and price range together; of that brand's goods only these two
        // fall between 100 and 200.
        results.findViewById<View>(R.id.btn_confirm).performClick()
        TestShop.idleUntil("the brand's goods in the range") { results.names() == listOf("樱花堂保湿面霜 50g", "樱花堂丝绒口红") }
        // The promotion is added on top of the brand and range already chosen, narrowing two goods
        // to one.
        TestShop.tap(filter, "新品特惠")
        results.findViewById<View>(R.id.btn_confirm).performClick()
        TestShop.idleUntil("the promotion's goods") { results.names() == listOf("樱花堂保湿面霜 50g") }

        // Reset clears every choice in the drawer.
        results.findViewById<View>(R.id.btn_rest).performClick()
        TestShop.idleUntil("every goods again") { results.names().size == 11 }
    }

    @Test
    fun addToCartFromTheGrid() {
        // The cart starts empty, so the single row afterwards can only come from this click, with
        // quantity 1.
        TestShop.loginWithEmptyCart()
        val results = open("鱼油")
        // Waits for a bound holder at position 0, not just for adapter rows, because the card's
        // own views are read and clicked.
        TestShop.idleUntil("the results") { results.rv().findViewHolderForAdapterPosition(0) != null }
        val card = results.rv().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("南风深海鱼油 200粒", card.findViewById<TextView>(R.id.tv_name).text.toString())
        card.findViewById<View>(R.id.iv_add_cart).performClick()
        // The row is found by spec id s4a once the add has reached the cart.
        TestShop.idleUntil("the cart row") { TestShop.cart().any { it.specId == "s4a" } }
        assertTrue(TestShop.cart().single().quantity == "1")
    }

    @Test
    fun recommendAndCategoryIgnoreTheKeywordAndEachChoiceToggles() {
        // The recommended goods are g1, g3, g4, g5, g9 and g10; 精品推荐 is not used as a search term.
        val best = open("精品推荐", isRecommend = true) // the home floor's "more"
        TestShop.idleUntil("the recommended goods") { best.names() == listOf(1, 3, 4, 5, 9, 10).map { TestShop.goodsNames[it - 1] } }

        // Category c1 gives g5, g6 and g7, even though the keyword passed is the category's name.
        val results = open("美妆个护", "c1")
        fun ids() = (results.rv().adapter as com.melbenix.shop.adapter.goods.GoodsGridAdapter).data.map { it.id }
        TestShop.idleUntil("the category's goods") { ids() == listOf("g5", "g6", "g7") }
        val price = results.findViewById<android.widget.CheckedTextView>(R.id.tv_price)
        // Each pair is the order expected after the click and tv_price's checked state. Three
        // clicks alternate between two orders that are reverses of each other, with checked false,
        // true, false.
        listOf(listOf("g6", "g7", "g5") to false, listOf("g5", "g7", "g6") to true, listOf("g6", "g7", "g5") to false).forEach { (order, checked) ->
            results.findViewById<View>(R.id.fl_price).performClick()
            TestShop.idleUntil("price sorted as $order") { ids() == order }
            assertEquals(checked, price.isChecked)
        }

        // one brand at a time: 竹屋 replaces 樱花堂 (no goods of it here); tapped again it is cleared
        results.findViewById<View>(R.id.tv_topbar_right).performClick()
        val filter = results.findViewById<RecyclerView>(R.id.rv_filter)
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); results.window.decorView.draw(canvas) }
        TestShop.idleUntil("the filter choices") { TestShop.visibleTexts(filter).contains("竹屋") }
        TestShop.tap(filter, "樱花堂")
        TestShop.tap(filter, "竹屋")
        results.findViewById<View>(R.id.btn_confirm).performClick()
        // The data empties first, then the empty text 找不到搜索结果 is drawn inside the grid.
        TestShop.idleUntil("no goods") { ids().isEmpty() }
        TestShop.idleUntil("the empty view") { TestShop.visibleTexts(results.rv()).contains("找不到搜索结果") }
        TestShop.tap(filter, "竹屋")
        // A minimum of 200 with a maximum of 100 is expected to match nothing.
        results.findViewById<EditText>(R.id.et_price_min).setText("200")
        results.findViewById<EditText>(R.id.et_price_max).setText("100")
        results.findViewById<View>(R.id.btn_confirm).performClick()
        TestShop.idleUntil("nothing between 200 and 100") { ids().isEmpty() }
        results.findViewById<View>(R.id.btn_rest).performClick()
        // Compared as a set, so the test does not depend on which order the grid uses after reset.
        TestShop.idleUntil("the category's goods again") { ids().toSet() == setOf("g5", "g6", "g7") }
    }
}
