/*
 * Runs the wallet screens reached from the mine tab's menu, logged in from setUp: points with
 * their history, balance movements filtered by month and by type, and a gift card redeemed into an
 * order that costs nothing. menu taps a menu row and builds the screen that tap started. paidOrder
 * makes a new paid order through TestShop, so the points and balance lists each hold an entry
 * naming its code. The gift-card test follows the whole chain: confirm screen, pay types, SMS
 * code, result screen. The last test checks that an unknown card is refused and starts no screen.
 */
package com.melbenix.shop.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.activity.pay.PayResultActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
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
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Points with their history, balance with its movements by month and type, and the gift card
 *  ordered and paid at ￥0.00, from the mine tab's menu. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
    }

    /** Opens the mine tab's menu entry [name] and the screen it starts. */
    private fun <T : Activity> menu(name: String, cls: Class<T>): T {
        // Each call goes through the mine tab from TestShop.mineTab.
        val rv = TestShop.mineTab().findViewById<RecyclerView>(R.id.rv)
        // The menu rows fill asynchronously, so the tap waits for at least one row.
        TestShop.idleUntil("the menu") { rv.childCount > 0 }
        TestShop.tap(rv, name)
        val next = shadowOf(app).nextStartedActivity
        // Fails at once if the row opened a different screen than expected.
        assertEquals(cls.name, next.component?.className)
        return Robolectric.buildActivity(cls, next).setup().visible().get()
    }

    /** An order of demo's own paid from the balance; its code and price. */
    private fun paidOrder(): Pair<String, String> =
        NetworkManager.orderApi().getOrderDetail(TestShop.paidOrder("s10a" to 1)).blockingFirst().data!!.let { it.orderCode!! to it.totalPrice!! }

    /**
     * Visible texts of each attached row; rows scrolled out of view are not children and are left
     * out.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { TestShop.visibleTexts(rv.getChildAt(it)) }

    @Test
    fun pointsWithTheirHistory() {
        val (code, price) = paidOrder()
        val points = menu("积分", MyIntegralActivity::class.java)
        val rv = points.findViewById<RecyclerView>(R.id.rv)
        // Waits for the history entry naming the new order.
        TestShop.idleUntil("the history") { rows(rv).any { "订单${code}获得积分" in it } }
        assertEquals(NetworkManager.creditApi().list(1).blockingFirst().data?.credit, points.findViewById<TextView>(R.id.tv_integral).text.toString())
        // Points equal the price with its fraction dropped: 123.45 gives +123.
        assertTrue(rows(rv).first { "订单${code}获得积分" in it }.contains("+" + price.toBigDecimal().toInt()))
    }

    private fun pickMonth(screen: MyAccountActivity, year: Int, month: Int) {
        screen.findViewById<View>(R.id.tv_date).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search returning the first DatePicker found under the dialog.
        fun picker(v: View): DatePicker? = v as? DatePicker ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { picker(g.getChildAt(it)) } }
        // Only the month matters, so the day is fixed at 1; the month counts from zero.
        picker(dialog.window!!.decorView)!!.updateDate(year, month, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun balanceWithItsMovementsByMonthAndType() {
        val paid = "订单${paidOrder().first}支付"
        val balance = menu("账户余额", MyAccountActivity::class.java)
        val rv = balance.findViewById<RecyclerView>(R.id.rv_history)
        TestShop.idleUntil("the movements") { rows(rv).any { paid in it } }
        // The currency sign is stripped before comparing with the balance from the API.
        assertEquals(NetworkManager.mineApi().mineHome().blockingFirst().data?.balance, balance.findViewById<TextView>(R.id.tv_balance).text.toString().replace("￥", ""))
        // The first text of a movement row is its type label.
        assertEquals("消费", rows(rv).first { paid in it }.first())

        // Month 0 is January, shown as 01; the test expects no order payment in that month.
        pickMonth(balance, 2020, 0)
        TestShop.idleUntil("an empty month") { rows(rv).none { paid in it } }
        assertEquals("2020-01", balance.findViewById<TextView>(R.id.tv_date).text.toString())
        val now = Calendar.getInstance()
        // Going back to the current month brings the payment row back.
        pickMonth(balance, now.get(Calendar.YEAR), now.get(Calendar.MONTH))
        TestShop.idleUntil("this month") { rows(rv).any { paid in it } }

        balance.findViewById<View>(R.id.tv_category).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(balance.findViewById(R.id.rv_category), "充值")
        TestShop.idleUntil("the top-ups") { rows(rv).none { paid in it } }
        // Choosing a type closes the type list.
        assertFalse(balance.findViewById<View>(R.id.rv_category).isShown)
        assertEquals("充值", balance.findViewById<TextView>(R.id.tv_category).text.toString())
        // Every row left is either a top-up or names no order.
        assertTrue(rows(rv).all { it.firstOrNull() == "充值" || it.none { t -> t.startsWith("订单") } })
    }

    @Test
    fun giftCardCoveringItsGoodsIsOrderedAndPaidAtZero() {
        // An address is added for the logged-in user before the gift order is confirmed.
        NetworkManager.addressApi().addAddress("收货人", "13900000005", "110000", "北京市", "110100", "北京市", "110101", "东城区", "长安街5号", 1).blockingFirst()
        val card = menu("礼品卡", GiftCardRedemptionActivity::class.java)
        card.findViewById<EditText>(R.id.et_gift_code).setText("GIFT-0002")
        card.findViewById<View>(R.id.btn_done).performClick()
        // peek leaves the intent in the queue, so the next line can still take it.
        TestShop.idleUntil("the exchange") { shadowOf(app).peekNextStartedActivity() != null }
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, confirm.component?.className)
        // The gift card's order names sku s10a.
        assertTrue(confirm.getStringExtra("productInfo")!!.contains("\"s10a\""))
        val screen = Robolectric.buildActivity(ConfirmOrderActivity::class.java, confirm).setup().visible().get()
        TestShop.idleUntil("the gift goods") { TestShop.visibleTexts(screen.window.decorView).contains(TestShop.goodsNames[9]) }
        TestShop.idleUntil("the quote") { screen.findViewById<TextView>(R.id.tv_total_money).text.startsWith("应付") }
        // The payable total ends in 0.00.
        assertTrue(screen.findViewById<TextView>(R.id.tv_total_money).text.endsWith("0.00"))

        screen.findViewById<View>(R.id.tv_pay).performClick()
        TestShop.idleUntil("the submitted order") { screen.isFinishing }
        val pay = Robolectric.buildActivity(SelectPayActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val types = pay.findViewById<RecyclerView>(R.id.rv)
        // Waits for exactly three pay types before tapping one.
        TestShop.idleUntil("the pay types") { types.childCount == 3 }
        assertEquals("0.00", pay.findViewById<TextView>(R.id.tv_money).text.toString().replace("￥", "").trim())
        TestShop.tap(types, "余额支付")
        pay.findViewById<View>(R.id.btn_pay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // apply clicks the button and still keeps the view, so its countdown text can be watched.
        val getCode = dialog.findViewById<TextView>(R.id.tv_get_code).apply { performClick() }
        // A countdown ending in 秒 shows that the code was sent.
        TestShop.idleUntil("the SMS code") { getCode.text.endsWith("秒") }
        // The code is read back from the test store for the logged-in number.
        dialog.findViewById<EditText>(R.id.et).setText(TestShop.store.smsCode("13800000000", 5))
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        TestShop.idleUntil("the payment") { pay.isFinishing }
        val result = shadowOf(app).nextStartedActivity
        assertEquals(PayResultActivity::class.java.name, result.component?.className)
        // The result screen reports success.
        assertTrue(result.getBooleanExtra("success", false))
    }

    @Test
    fun anUnknownGiftCardIsRefused() {
        val card = menu("礼品卡", GiftCardRedemptionActivity::class.java)
        card.findViewById<EditText>(R.id.et_gift_code).setText("GIFT-9999")
        card.findViewById<View>(R.id.btn_done).performClick()
        TestShop.idleUntil("the refusal") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "礼品卡不存在" }
        // Null means no screen was started after the refusal.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }
}
