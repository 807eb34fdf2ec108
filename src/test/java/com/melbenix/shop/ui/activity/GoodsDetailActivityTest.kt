/*
 * Covers the goods detail page and its sku picker. The first test opens g4 through TestShop,
 * checks the title, price, banner and HTML introduction, then uses the picker to add to the cart,
 * buy at once and open the cart. The other tests cover an off-shelf goods page and GoodsWebView on
 * its own, handing drag steps to a parent that accepts nested scrolling.
 */
package com.melbenix.shop.ui.activity

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.dialog.SkuBottomSheetDialog
import com.melbenix.shop.view.GoodsWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The goods detail page and its sku picker. */
@RunWith(RobolectricTestRunner::class)
class GoodsDetailActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Expects the latest dialog to be a SkuBottomSheetDialog that is showing. The picker's buttons
     * are children of ll_button: index 0 adds to the cart and index 1 buys at once.
     */
    private fun skuButton(index: Int): View {
        val dialog = ShadowDialog.getLatestDialog() as SkuBottomSheetDialog
        assertTrue(dialog.isShowing)
        return dialog.findViewById<LinearLayout>(R.id.ll_button)!!.getChildAt(index)
    }

    @Test
    fun bannerIntroductionThenAddToCartThroughTheSkuPickerAndBuyNow() {
        TestShop.loginWithEmptyCart()
        val detail = TestShop.goods("g4")
        assertEquals("南风深海鱼油 200粒", detail.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("￥99.00", detail.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals("1/2", detail.findViewById<TextView>(R.id.tv_indicator).text.toString()) // the banner's two pictures
        // Searches the view tree depth first and returns the first WebView it finds.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        assertTrue(shadowOf(web(detail.window.decorView)!!).lastLoadDataWithBaseURL.data.contains("<p>南风深海鱼油 200粒</p><p>"))

        detail.findViewById<View>(R.id.btn_add).performClick()
        skuButton(0).performClick() // 加入购物车
        TestShop.idleUntil("the cart row") { TestShop.cart().any { it.specId == "s4a" } }
        // The cart holds exactly one row, and its quantity comes back as the string "1".
        assertEquals("1", TestShop.cart().single().quantity)

        detail.findViewById<View>(R.id.btn_buy).performClick()
        skuButton(1).performClick() // 立即购买
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, confirm.component?.className)
        // The confirm-order intent carries the chosen sku in its productInfo extra.
        assertTrue(confirm.getStringExtra("productInfo")!!.contains("s4a"))

        detail.findViewById<View>(R.id.tv_cart).performClick()
        assertEquals(CartActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun goodsTakenOffTheShelfShowThePageForGoodsThatAreGone() {
        // g12 is started directly, with no login first.
        GoodsDetailActivity.start(TestShop.host(), "g12")
        val detail = Robolectric.buildActivity(GoodsDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        TestShop.idleUntil("the page for goods that are gone") { detail.findViewById<View>(R.id.view_no_exist).isShown }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.view_detail).visibility)
        // The gone-goods page still loads the recommendations under it.
        TestShop.idleUntil("the recommendations") { detail.findViewById<View>(R.id.tv_may_like).isShown }
    }

    @Test
    fun theGoodsWebViewHandsEachStepOfADragToItsScrollingParent() {
        val steps = mutableListOf<Int>()
        // The parent accepts every nested scroll and records each dy it is offered before the
        // child scrolls.
        val parent = object : FrameLayout(app) {
            override fun onStartNestedScroll(child: View, target: View, axes: Int) = true
            override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) { steps += dy }
        }
        val page = GoodsWebView(app).also { parent.addView(it) }
        // Each move is 50 px up: 500 − 450 = 50, then 450 − 400 = 50. DOWN and UP add no step.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 450f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            // The arguments are down time, event time, action, x, y and meta state.
            page.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        assertEquals(listOf(50, 50), steps)
    }
}
