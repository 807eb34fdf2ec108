/*
 * Drives the order list screen under Robolectric with orders made through the API, then checks
 * what the screen shows and where its buttons lead. Each test logs in and submits orders through
 * the Orders helper. It then opens the list with Orders.open, takes a tab's page fragment with
 * Orders.page and finds an order's row with Orders.row, which matches rows by the order code from
 * the detail call. Navigation is read from the application's queue of started intents, so each
 * navigating tap is checked before the next one is made.
 */
package com.melbenix.shop.ui.activity.order

import android.view.View
import android.widget.TextView
import app.network.NetworkManager
import com.google.android.material.tabs.TabLayout
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.order.OrderListAdapter
import com.melbenix.shop.ui.activity.appraisal.AddAppraisalActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity.Index
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import com.melbenix.shop.ui.activity.refund.RefundDetailActivity
import com.melbenix.shop.ui.activity.refund.SelectRefundGoodsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** My orders: the tabs with their counts, paging, and each order's actions in its state. */
@RunWith(RobolectricTestRunner::class)
class OrderListTest {
    /**
     * A getter, so it returns the application Robolectric set up for whichever test is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts from TestShop.use(), ahead of any login.
     */
    @Before
    fun setUp() = TestShop.use()

    /**
     * Throws IllegalStateException when the view isn't VISIBLE, so tapping an action that the
     * order's state hides fails the test instead of clicking a hidden view; an id absent from the
     * row fails too.
     */
    private fun View.tap(id: Int) = findViewById<View>(id).also { check(it.visibility == View.VISIBLE) }.performClick()
    /**
     * Takes the oldest intent started since the last read, or null when there is none; each check
     * below consumes one.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun tabsCountTheOrdersAndThePageLoadsMore() {
        // A number of its own keeps this account's tab counts free of other tests' orders, so 31
        // is an exact count.
        Orders.login("13912000002")
        // 31 is one more than the 30 rows the first page holds, so exactly one order has to arrive
        // on a second page.
        val ids = (1..31).map { Orders.submit() }
        val list = Orders.open(Index.PENDING_PAY).get()
        val tabs = list.findViewById<TabLayout>(R.id.tab_layout)
        // The counts load asynchronously, so the test waits on the tab's text instead of reading
        // it at once.
        TestShop.idleUntil("the counts") { tabs.getTabAt(1)?.text == "待付款(31)" }
        // Only the pending-pay tab counts anything, because none of the 31 orders was paid.
        assertEquals(listOf("全部", "待付款(31)", "待发货(0)", "待收货(0)", "待评价(0)"), (0 until tabs.tabCount).map { tabs.getTabAt(it)?.text })
        val rv = Orders.page(list, Index.PENDING_PAY)
        Orders.row(rv, ids.last()) // newest first
        // With 31 orders the first page stops one short, at 30.
        assertEquals(30, (rv.adapter as OrderListAdapter).data.size)
        rv.scrollToPosition(rv.adapter!!.itemCount - 1) // the end of the page asks for the next
        // Only the one order left over for the second page is still missing.
        TestShop.idleUntil("the second page") { (rv.adapter as OrderListAdapter).data.size == 31 }
        // The order left for page two is the oldest, ids.first(), appended at the end because the
        // list runs newest first.
        assertEquals(ids.first(), (rv.adapter as OrderListAdapter).data.last().id)
    }

    @Test
    fun unpaidOrderPaysCancelsAndIsDeleted() {
        Orders.login()
        val id = Orders.submit()
        val list = Orders.open().get()
        val rv = Orders.page(list, Index.ALL)
        val unpaid = { list.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.text.toString() }
        // Reads the pending-pay total the way the tab does, page 1 of state "1", because the demo
        // account may already hold unpaid orders, so the expected count is not simply 1.
        val before = NetworkManager.orderApi().getOrderList(1, "1").blockingFirst().data!!.total!!
        TestShop.idleUntil("the counts") { unpaid() == "待付款($before)" }
        // The pay button only opens the pay screen with the order id; the order stays unpaid, so
        // cancel is still offered next.
        Orders.row(rv, id).tap(R.id.tv_pay)
        next().let { assertEquals(SelectPayActivity::class.java.name, it.component?.className); assertEquals(id, it.getStringExtra("orderId")) }

        Orders.row(rv, id).tap(R.id.tv_cancel)
        Orders.confirmDialog()
        // The row is looked up again inside the wait, since a reload may bind the order to a
        // different view.
        TestShop.idleUntil("the cancelled order") { Orders.row(rv, id).findViewById<TextView>(R.id.tv_order_status).text == "已取消" }
        // The server's detail, not only the row text, has to show orderState 6 after the cancel.
        assertEquals(6, Orders.detail(id)!!.orderState)
        // Cancelling takes the order out of pending pay, so the tab falls by one from the total
        // read before.
        TestShop.idleUntil("the counts after the change") { unpaid() == "待付款(${before - 1})" }

        // On a cancelled row this view id carries the delete action; the toast awaited below is
        // what shows a delete took place.
        Orders.row(rv, id).tap(R.id.btnTimeReceipt)
        Orders.confirmDialog()
        TestShop.idleUntil("the deleted order") { ShadowToast.getTextOfLatestToast() == "删除成功" }
        // A deleted order's detail comes back with null data.
        assertNull(NetworkManager.orderApi().getOrderDetail(id).blockingFirst().data)
    }

    @Test
    fun paidOrderRemindsThenShippedConfirmsReviewsAndAsksForARefund() {
        Orders.login()
        // Paid from the balance right away, so the order starts on the to-be-delivered tab.
        val id = Orders.submit().also { TestShop.payFromBalance(it) }
        val ctl = Orders.open(Index.BE_DELIVERED)
        val rv = Orders.page(ctl.get(), Index.BE_DELIVERED)
        Orders.row(rv, id).tap(R.id.tv_remind)
        TestShop.idleUntil("the reminder") { ShadowToast.getTextOfLatestToast() == "已提醒商家尽快发货" }

        // Shipped on the store directly; the open list doesn't show it until it reloads.
        TestShop.store.ship(id)
        ctl.get().findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select() // the tab shown reloads
        // The ALL page is used from here on, since the shipped order leaves the to-be-delivered
        // tab.
        val all = Orders.page(ctl.get(), Index.ALL)
        TestShop.idleUntil("the shipped order") { Orders.row(all, id).findViewById<TextView>(R.id.tv_order_status).text == "待收货" }
        // Asking for an after-sale only opens the goods picker and leaves the order's state alone,
        // so confirm is still offered after it.
        Orders.row(all, id).tap(R.id.tv_return)
        next().let { assertEquals(SelectRefundGoodsActivity::class.java.name, it.component?.className); assertEquals(id, it.getStringExtra("orderId")) }
        Orders.row(all, id).tap(R.id.tv_confirm)
        Orders.confirmDialog()
        TestShop.idleUntil("the received order") { Orders.row(all, id).findViewById<TextView>(R.id.tv_order_status).text == "待评价" }
        // The server's detail has to show orderState 4 once receipt is confirmed.
        assertEquals(4, Orders.detail(id)!!.orderState)
        Orders.row(all, id).tap(R.id.btnAppraise)
        next().let { assertEquals(AddAppraisalActivity::class.java.name, it.component?.className); assertEquals(id, it.getStringExtra("orderId")) }

        val refunding = Orders.shipped() // an after-sale already asked for: the button shows its progress
        // Made through the API, so the list shows an after-sale already on file when it reloads.
        NetworkManager.refundApi().submitRefund(refunding, """[{"productId":"g10","specId":"s10a","quantity":1}]""", 1, "破损", null).blockingFirst()
        ctl.pause().resume() // back on the list: it reloads
        Orders.row(all, refunding).tap(R.id.tv_return)
        // With a refund on file the same button opens the refund detail, keyed by the extra "id"
        // instead of "orderId".
        next().let { assertEquals(RefundDetailActivity::class.java.name, it.component?.className); assertEquals(refunding, it.getStringExtra("id")) }
    }
}
