/*
 * Covers the message centre, entered while logged in. It waits until three type rows are laid out
 * and opens a type's list from a row tap. Tapping a message starts the screen its link names. The
 * unread badge is read through the lifecycle: after a list message is opened, stopping and
 * restarting the centre makes it load again and hide the badge. A second test ships a paid order
 * and finds the resulting shipping message in the logistics list; tapping it opens that order's
 * detail.
 */
package com.melbenix.shop.ui.activity.message

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.coupon.CouponListActivity
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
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

/** The message centre: one row per message type; a type's list; a tap follows the message's link; read ones stop counting. */
@RunWith(RobolectricTestRunner::class)
class MessageCenterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        // The message APIs serve a logged-in user, so each test logs in first.
        TestShop.login()
    }

    /**
     * Lists only the children the `RecyclerView` has laid out, which is why the tests wait for row
     * counts or texts before reading them.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    @Test
    fun aMessageOpensItsLinkAndIsReadAfterwards() {
        MessageCenterActivity.start(TestShop.host())
        val controller = Robolectric.buildActivity(MessageCenterActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        val types = controller.get().findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the message types") { types.childCount == 3 }
        // The three types appear in this order, and each row's first visible text is its title;
        // later steps rely on index 0 and index 2.
        assertEquals(listOf("活动消息", "系统消息", "物流消息"), rows(types).map { TestShop.visibleTexts(it).first() })
        val activities = rows(types)[0]
        assertTrue(activities.findViewById<View>(R.id.tv_unread).isShown)

        activities.performClick()
        val next = shadowOf(app).nextStartedActivity
        val list = Robolectric.buildActivity(MessageListActivity::class.java, next).setup().visible().get()
        assertTrue(TestShop.visibleTexts(list.window.decorView).contains("活动消息"))
        val messages = list.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the messages") { rows(messages).any { TestShop.visibleTexts(it).contains("年终大促") } }
        val sale = rows(messages).first { TestShop.visibleTexts(it).contains("年终大促") }
        assertTrue(TestShop.visibleTexts(sale).contains("全场满99包邮，更有优惠券免费领取。"))
        sale.performClick()
        // This message's link leads to the coupon list.
        assertEquals(CouponListActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        controller.pause().stop().restart().resume() // back to the centre: it asks again
        // Once a message of the type has been opened, the reloaded counts no longer show the badge
        // on the first row.
        TestShop.idleUntil("the read count") { !rows(types)[0].findViewById<View>(R.id.tv_unread).isShown }
        assertFalse(rows(types)[0].findViewById<View>(R.id.tv_unread).isShown)
    }

    @Test
    fun aShippingMessageInTheLogisticsListLeadsToItsOrder() {
        // Shipping the paid order in the test store produces the shipping message looked for
        // below.
        val id = TestShop.paidOrder("s10a" to 1).also { TestShop.store.ship(it) }
        // The expected message text embeds the order code fetched from the order detail API.
        val shipped = "您的订单${NetworkManager.orderApi().getOrderDetail(id).blockingFirst().data!!.orderCode}已发货。"
        MessageCenterActivity.start(TestShop.host())
        val types = Robolectric.buildActivity(MessageCenterActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
            .findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the message types") { types.childCount == 3 }
        rows(types)[2].performClick() // 物流消息
        val messages = Robolectric.buildActivity(MessageListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
            .findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the shipping message") { rows(messages).any { shipped in TestShop.visibleTexts(it) } }
        rows(messages).first { shipped in TestShop.visibleTexts(it) }.performClick()
        val order = shadowOf(app).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, order.component?.className)
        // The order screen gets the order's id as the "orderId" extra.
        assertEquals(id, order.getStringExtra("orderId"))
    }
}
