/*
 * Opens the pay result screen the way the pay screen does after a balance payment, then checks the
 * amount it shows and where its two buttons go. The local result() builds a fresh screen each
 * time, because each button finishes the screen it is on.
 */
package com.melbenix.shop.ui.activity.pay

import android.view.View
import android.widget.TextView
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import com.melbenix.shop.ui.activity.order.Orders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The pay result: what was paid, then on to the order or home. */
@RunWith(RobolectricTestRunner::class)
class PayResultTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun paidOrderShowsTheAmountAndLeadsToTheOrderOrHome() {
        TestShop.use()
        Orders.login()
        val id = Orders.submit().also { TestShop.payFromBalance(it) }
        // Taken from the server's order, so the shown amount is compared with what was charged.
        val paid = Orders.detail(id)!!.totalPrice
        fun result(): PayResultActivity { // as the pay screen opens it once the order is paid
            // The success flag is given as true, which is why the title reads 支付成功.
            PayResultActivity.start(TestShop.host(), true, paid, id)
            return Robolectric.buildActivity(PayResultActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        }
        val first = result()
        assertEquals(listOf("支付成功", "￥$paid"), listOf(R.id.tv_result, R.id.tv_money).map { first.findViewById<TextView>(it).text.toString() })
        first.findViewById<View>(R.id.btn_order).performClick()
        // Taken off the queue here, so the home check below reads the next start and not this one.
        val order = shadowOf(app).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name to id, order.component?.className to order.getStringExtra("orderId"))
        assertTrue(first.isFinishing)

        // A new screen, because the first one finished when it went on to the order.
        val second = result()
        second.findViewById<View>(R.id.btn_home).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(second.isFinishing)
    }
}
