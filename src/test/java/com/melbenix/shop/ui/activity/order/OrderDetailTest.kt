/*
 * Opens a shipped order's detail from its row in the to-be-received tab of my orders. The `Orders`
 * helpers log in, create the shipped order and find its row. The test waits for the status text,
 * then compares what is shown with the order fetched through `Orders.detail`. That covers goods,
 * receiver, address, total and code, plus the fee rows. It checks the action buttons for the
 * shipped state, follows the logistics button, confirms receipt through the dialog and sees the
 * actions change to the appraisal state.
 */
package com.melbenix.shop.ui.activity.order

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.appraisal.AddAppraisalActivity
import com.melbenix.shop.ui.activity.express.ExpressDetailActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity.Index
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An order's detail, opened from its row in my orders: goods, receiver, fees and the actions of its state. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun shippedOrderShowsItsGoodsAndIsReceivedFromTheDetail() {
        Orders.login()
        val id = Orders.shipped()
        // Opens my orders at the to-be-received tab, finds the row for this order's id and taps
        // it.
        Orders.row(Orders.page(Orders.open(Index.BE_RECEIVED).get(), Index.BE_RECEIVED), id).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, next.component?.className)
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, next).setup().visible().get()
        val status = detail.findViewById<TextView>(R.id.tv_order_status)
        // Every check below waits on the status text, since it is shown only once the order has
        // loaded.
        TestShop.idleUntil("the order") { status.text == "待收货" }
        val order = Orders.detail(id)!!
        val texts = TestShop.visibleTexts(detail.window.decorView)
        // Of the visible texts that are goods names, only this one appears, so the detail lists
        // exactly the order's goods.
        assertEquals(listOf("果园时光每日坚果 30包"), texts.filter { it in TestShop.goodsNames })
        assertTrue(texts.containsAll(listOf(order.consignee, order.fullAddress, "合计：￥${order.totalPrice}", "订单编号：${order.orderCode}")))
        assertTrue(TestShop.visibleTexts(detail.findViewById<RecyclerView>(R.id.rv_amount)).containsAll(listOf("商品金额", "运费")))
        // A lambda, so each call rereads the buttons sharing `tv_pay`'s parent and shows the state
        // after receipt too.
        val actions = { TestShop.visibleTexts(detail.findViewById<View>(R.id.tv_pay).parent as View) }
        assertEquals(listOf("查看物流", "售后", "确认收货"), actions())

        detail.findViewById<View>(R.id.tv_logistics).performClick()
        // The logistics button passes the order's `logisticsId` to the express detail screen.
        assertEquals(order.logisticsId, shadowOf(app).nextStartedActivity.also {
            assertEquals(ExpressDetailActivity::class.java.name, it.component?.className) }.getStringExtra("logisticsId"))
        detail.findViewById<View>(R.id.tv_confirm).performClick()
        Orders.confirmDialog()
        // Once the confirmation dialog is accepted and the change goes through, the status moves
        // to 待评价 and the appraise action replaces 确认收货.
        TestShop.idleUntil("the received order") { status.text == "待评价" }
        assertEquals(listOf("查看物流", "售后", "评价"), actions())
        detail.findViewById<View>(R.id.tv_appraise).performClick()
        assertEquals(AddAppraisalActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
