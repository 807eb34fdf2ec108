/*
 * Checks out through the cart: select all, settle, then the order confirmation screen. Each test
 * seeds the account through the API before opening the cart. The confirmation screen asks for a
 * quote, and every choice (delivery type from a dialog, coupon from a dialog, declarant from a
 * list screen returned for result) triggers a new quote. Totals are read from `tv_total_money` as
 * "应付:￥…". Submitting finishes the screen and starts the pay screen with the new order's id. The
 * second test compares the total, delivery type, remark and declarant with the order record kept
 * by the test store.
 */
package com.melbenix.shop.ui.activity.order

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.google.gson.JsonObject
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.server.Store
import com.melbenix.shop.ui.activity.CartActivity
import com.melbenix.shop.ui.activity.clearance.ClearanceListActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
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

/** Checkout from the cart: the quote with the default address, delivery type, coupon and declarant; submit opens pay. */
@RunWith(RobolectricTestRunner::class)
class ConfirmOrderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /** Checks the cart out the way the user does: cart screen, select all, settle. */
    private fun checkout(goodsName: String): ConfirmOrderActivity {
        // Follows the user's path so the cart's own selection builds the confirmation intent. The
        // wait for `goodsName` makes sure the cart has loaded before "select all".
        CartActivity.start(TestShop.host())
        val cart = Robolectric.buildActivity(CartActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        TestShop.idleUntil("the cart") { TestShop.visibleTexts(cart.window.decorView).any { it.contains(goodsName) } }
        cart.findViewById<View>(R.id.tv_select_all).performClick()
        cart.findViewById<View>(R.id.tv_order).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(ConfirmOrderActivity::class.java, next).setup().visible().get()
    }

    @Test
    fun cartCheckoutQuotesWithTheDefaultAddressAndSubmitOpensPay() {
        TestShop.loginWithEmptyCart() // only what this test puts in the cart is checked out
        // The trailing 1 in this call marks the address as the default that the quote shows.
        NetworkManager.addressApi().addAddress("张三", "13900000000", "110000", "北京市", "110100", "北京市",
            "110101", "东城区", "长安街1号", 1).blockingFirst()
        NetworkManager.cartApi().addToCart("g10", "s10a", 2).blockingFirst()
        val confirm = checkout("果园时光每日坚果")
        val total = confirm.findViewById<TextView>(R.id.tv_total_money)
        // The total reads "应付…" only once the quote has come back.
        TestShop.idleUntil("the quote") { total.text.startsWith("应付") }
        assertEquals("张三", confirm.findViewById<TextView>(R.id.tv_name).text.toString())
        assertTrue(TestShop.visibleTexts(confirm.window.decorView).any { it.contains("果园时光每日坚果") })

        confirm.findViewById<View>(R.id.tv_pay).performClick()
        TestShop.idleUntil("the submitted order") { confirm.isFinishing }
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(SelectPayActivity::class.java.name, pay.component?.className)
        // The amount shown on the pay screen must end the confirmation screen's total text, so the
        // submitted order charges what was quoted.
        assertTrue(total.text.endsWith(
            Robolectric.buildActivity(SelectPayActivity::class.java, pay).setup().visible().get()
                .let { sp -> sp.findViewById<TextView>(R.id.tv_money).also { m -> TestShop.idleUntil("the pay info") { m.text.isNotEmpty() } }.text }
        ))
    }

    @Test
    fun eachChoiceReQuotesAndTheOrderKeepsThemAll() {
        // a new account: its own coupons (one of each kind per user) and declarant
        NetworkManager.mineApi().sendSmsCode("13912000001", 1).blockingFirst()
        // Logs in as a fresh account by phone code; the same second argument, 1, is used to send
        // and to read the code.
        MelbenixApplication.onLogin(NetworkManager.mineApi().loginByCode("13912000001", TestShop.store.smsCode("13912000001", 1)).blockingFirst().data)
        NetworkManager.addressApi().addAddress("王五", "13912000001", "110000", "北京市", "110100", "北京市",
            "110101", "东城区", "长安街3号", 1).blockingFirst()
        listOf("cp2", "cp3").forEach { NetworkManager.couponApi().receiveCoupon(it).blockingFirst() } // 满200减30, 无门槛5元
        NetworkManager.clearanceApi().addClearance("王五", "11010119900101123X", "f.jpg", "b.jpg").blockingFirst()
        NetworkManager.cartApi().addToCart("g1", "s1a", 1).blockingFirst() // 268.00, cross-border: tax 9.1%
        val confirm = checkout("牧云婴儿配方奶粉1段")
        val total = confirm.findViewById<TextView>(R.id.tv_total_money)
        val coupon = confirm.findViewById<TextView>(R.id.tv_coupon)
        // Waits for the exact total text, so each step below checks one re-quote.
        fun quoted(amount: String) = TestShop.idleUntil("the quote of $amount") { total.text == "应付:￥$amount" }
        // Tax is 268 × 9.1% = 24.388, shown as 24.39, so 268 + 24.39 − 30 = 262.39.
        quoted("262.39") // 268 + 24.39 tax, free delivery over 99, the best coupon (30) picked by itself
        assertEquals("-￥30.00", coupon.text.toString())

        // Takes the dialog just shown and runs the main looper so its list is laid out before a
        // row is tapped.
        fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { shadowOf(android.os.Looper.getMainLooper()).idle() }
        confirm.findViewById<View>(R.id.ll_express).performClick()
        TestShop.tap(dialog().window!!.decorView, "顺丰速运")
        // Express adds 20: 262.39 + 20 = 282.39.
        quoted("282.39")
        assertEquals("顺丰速运", confirm.findViewById<TextView>(R.id.tv_express).text.toString())

        // Opens the coupon dialog each time and taps the laid-out row whose `tv_desc` equals the
        // name. Tapping the coupon already picked unpicks it.
        fun tapCoupon(name: String) {
            confirm.findViewById<View>(R.id.ll_coupon).performClick()
            val rv = dialog().findViewById<RecyclerView>(R.id.recyclerView)
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_desc)?.text == name }.performClick()
        }
        tapCoupon("满200减30") // unpick
        // Without the 30 coupon the total rises by 30: 282.39 + 30 = 312.39.
        quoted("312.39")
        assertEquals("未选择", coupon.text.toString())
        tapCoupon("无门槛5元")
        // The 5 coupon takes 312.39 down to 307.39; tapping it again returns to 312.39.
        quoted("307.39")
        tapCoupon("无门槛5元") // and unpick again
        quoted("312.39")
        tapCoupon("满200减30")
        quoted("282.39")

        // The declarant row is shown for this cross-border order.
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.ll_clearance).visibility)
        confirm.findViewById<View>(R.id.ll_clearance).performClick()
        val pick = shadowOf(confirm).nextStartedActivityForResult
        val list = Robolectric.buildActivity(ClearanceListActivity::class.java, pick.intent).setup().visible().get()
        val rows = list.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the declarants") { rows.childCount > 0 }
        TestShop.tap(rows, "王五")
        // Hands the list screen's result intent back to the confirmation screen as if the user had
        // returned, which fills `tv_clearance`.
        shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        assertEquals("王五 11010119900101123X", confirm.findViewById<TextView>(R.id.tv_clearance).text.toString())

        confirm.findViewById<TextView>(R.id.et_remark).text = "请用纸箱包装"
        confirm.findViewById<View>(R.id.tv_pay).performClick()
        TestShop.idleUntil("the submitted order") { confirm.isFinishing }
        // The pay screen's intent carries the new order's id, which keys the store's order map.
        val orderId = shadowOf(app).nextStartedActivity.getStringExtra("orderId")
        @Suppress("UNCHECKED_CAST")
        val order = (Store::class.java.getDeclaredField("orders").apply { isAccessible = true }.get(TestShop.store) as Map<String, JsonObject>)[orderId]!!
        // The saved order keeps the last quote, "2" as its delivery type after 顺丰速运 was chosen,
        // the remark and the id of the only declarant.
        assertEquals(listOf("282.39", "2", "请用纸箱包装", NetworkManager.clearanceApi().getClearanceList(1).blockingFirst().data!!.list!![0].id),
            listOf("totalPrice", "deliverType", "remark", "clearanceId").map { order[it].asString })
    }
}
