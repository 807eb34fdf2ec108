/*
 * Checks rules that sit beneath the order screens. The first test binds the order list adapter to
 * hand-made beans for states 1 to 6 and needs no server data, only a host activity to hold a
 * RecyclerView. The second logs in a fresh account and drives ConfirmOrderActivity as the app
 * starts it, once with no address and once for goods the server refuses.
 */
package com.melbenix.shop.ui.activity.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.order.OrderListAdapter
import com.melbenix.shop.bean.OrderListBean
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
import org.robolectric.shadows.ShadowToast

/** The rules under the order screens: which actions an order's state offers, its total, and a checkout the server refuses. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    @Before
    fun setUp() = TestShop.use()

    @Test
    fun eachStateOffersOnlyTheActionsTheServerTakesAndItsTotal() {
        val host = TestShop.host()
        // A bare RecyclerView with the real adapter, so the row layout and its bind logic are
        // checked without the list screen.
        val rv = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host); adapter = OrderListAdapter() }
        host.setContentView(rv)
        val actions = setOf("取消订单", "立即支付", "提醒发货", "确认收货", "申请售后", "评价", "删除订单")
        // Each pass replaces the adapter's data with one order in state 1 to 6, so getChildAt(0)
        // is always that state's row; postSaleState stays 7 in every pass, so only orderState and
        // the price fields differ.
        val rows = (1..6).map {
            (rv.adapter as OrderListAdapter).setNewData(listOf(
                OrderListBean().apply { id = "o$it"; orderCode = "C$it"; orderType = 1; orderState = it; postSaleState = 7
                    // unpaidPrice differs from 0.00 only in state 1, which lets the totals below
                    // tell the 待支付 line from the 合计 line.
                    totalPrice = "9.00"; unpaidPrice = if (it == 1) "8.00" else "0.00"; logisticsNum = if (it in 3..5) 1 else 0 }))
            // Lets the RecyclerView lay out the new row before its views are read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Keeps only the visible texts that are action labels, in view order, paired with the
            // total's text.
            rv.getChildAt(0).let { row -> TestShop.visibleTexts(row).filter { t -> t in actions } to row.findViewById<TextView>(R.id.tv_total).text.toString() }
        }
        // State 3 lists 申请售后 before 确认收货, and states 5 and 6 both offer only deletion.
        assertEquals(listOf(listOf("取消订单", "立即支付"), listOf("提醒发货"), listOf("申请售后", "确认收货"), listOf("评价"),
            listOf("删除订单"), listOf("删除订单")), rows.map { it.first })
        // The state 1 row shows its unpaid 8.00, and the other five rows show the 9.00 total.
        assertEquals(listOf("待支付：￥8.00") + List(5) { "合计：￥9.00" }, rows.map { it.second })
    }

    @Test
    fun checkoutWithoutAnAddressOrOfGoodsOffTheShelfGoesNoFurther() {
        Orders.login("13912000003") // no address yet
        ConfirmOrderActivity.start(TestShop.host(), """[{"productId":"g10","specId":"s10a","quantity":1}]""")
        val app = RuntimeEnvironment.getApplication()
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // The quote arrives asynchronously, and the address check is made only after it has come.
        TestShop.idleUntil("the quote") { confirm.findViewById<TextView>(R.id.tv_total_money).text.startsWith("应付") }
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.tv_address_tip).visibility)
        // Without an address the pay tap is refused with a toast, and the screen stays open.
        confirm.findViewById<View>(R.id.tv_pay).performClick()
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast())
        assertTrue(!confirm.isFinishing)

        // A second confirm screen, for goods the server refuses while loading, before any pay tap.
        ConfirmOrderActivity.start(TestShop.host(), """[{"productId":"g12","specId":"s12a","quantity":1}]""")
        val refused = Robolectric.buildActivity(ConfirmOrderActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        TestShop.idleUntil("the refusal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog carries the server's message word for word.
        assertEquals("竹屋木质筷子 10双（已下架）已下架", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the positive button's press closes the screen.
        TestShop.idleUntil("the screen closing") { refused.isFinishing }
    }
}
