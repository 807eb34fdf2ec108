/*
 * Robolectric tests check GroupDetailActivity for a group made with newGroup: its state texts,
 * member seats, countdown and actions. The detail helper starts the screen from TestShop.host,
 * builds it from the launched intent and waits for at least one member row, so each test reads a
 * loaded screen. The friend test switches users partway through. It fetches the invite link as the
 * captain, resets with TestShop.use and logs in a second account. It then follows the link, joins
 * through the spec picker, order confirmation and balance payment, and reopens the detail. The
 * failed-group test cancels the captain's unpaid order so the group fails.
 */
package com.melbenix.shop.ui.activity.group

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.prefs.JumpProtocolHelper
import cn.iwgang.countdownview.CountdownView
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.ui.dialog.SkuBottomSheetDialog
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

/** A group's detail while open, after a friend joined from its link, and after it failed. */
@RunWith(RobolectricTestRunner::class)
class GroupDetailTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
    }

    /**
     * Logs in by password through the API and passes the returned data to onLogin, bypassing the
     * login screen.
     */
    private fun logIn(name: String) = MelbenixApplication.onLogin(NetworkManager.mineApi().loginByPassword(name, "123456").blockingFirst().data)

    private fun detail(groupId: String): GroupDetailActivity {
        GroupDetailActivity.start(TestShop.host(), groupId)
        val detail = Robolectric.buildActivity(GroupDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // Waiting for a member row keeps assertions from running against an empty screen.
        TestShop.idleUntil("the group") { detail.findViewById<RecyclerView>(R.id.rv_member).childCount > 0 }
        return detail
    }

    /**
     * Collects the visible texts of the whole window, dialogs excluded.
     */
    private fun texts(a: Activity) = TestShop.visibleTexts(a.window.decorView)

    @Test
    fun openGroupShowsItsSeatsCountdownAndInvites() {
        val detail = detail(newGroup())
        assertTrue(texts(detail).containsAll(listOf("婴儿温和洗发沐浴露 500ml", "还差1人拼团成功,快呼唤小伙伴来拼团吧！", "邀请好友拼团")))
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.rv_member).childCount) // the captain and one empty seat
        val countdown = detail.findViewById<CountdownView>(R.id.cv)
        val left = countdown.remainTime
        // More than 23 × 3,600,000 ms remaining shows the group has just opened.
        assertTrue(left > 23 * 3_600_000L)
        // Idling the main looper for 3 seconds must lower remainTime, which proves the countdown
        // is actually ticking.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertTrue(countdown.remainTime < left)

        detail.findViewById<View>(R.id.btn_invite).performClick()
        TestShop.idleUntil("the share sheet") { ShadowDialog.getLatestDialog() is ShareDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_pyq).performClick()
        // Sharing to moments wraps an intent, and that intent's type shows an image is shared
        // rather than text.
        assertEquals("image/png", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun aFriendJoinsFromTheLinkAndTheGroupSucceeds() {
        val groupId = newGroup()
        // The link is fetched while the captain is still logged in. It is then used by the friend.
        val link = NetworkManager.messageCenterApi().groupInviteLink(groupId).blockingFirst().data!!.url!!
        TestShop.use()
        logIn("friend")
        // shopper gives the friend an address and a declarant, which the g8 order below needs.
        val clearance = shopper()

        // jump must accept the link. Its confirmation dialog is then answered with the positive
        // button.
        assertTrue(JumpProtocolHelper.jump(TestShop.host(), link))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestShop.idleUntil("the spec picker") { (ShadowDialog.getLatestDialog() as? SkuBottomSheetDialog)?.isShowing == true }
        // The first child of ll_button is the button that joins; it launches ConfirmOrderActivity.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ll_button)!!.getChildAt(0).performClick()
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // The totals text only starts with its prefix once the quote has loaded, so taps wait for
        // it.
        TestShop.idleUntil("the quote") { confirm.findViewById<android.widget.TextView>(R.id.tv_total_money).text.startsWith("应付") }
        confirm.findViewById<View>(R.id.ll_clearance).performClick() // picks the declarant
        val pick = shadowOf(app).nextStartedActivity
        // Answers the declarant picker directly with receiveResult, passing the declarant's fields
        // as the result extras.
        shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("id", clearance.id)
            .putExtra("name", clearance.realName).putExtra("idCardNum", clearance.idCardNum).putExtra("auditState", clearance.auditState))
        confirm.findViewById<View>(R.id.tv_pay).performClick()
        // The confirm screen finishing marks the order as placed. The next launch must be the
        // payment screen, carrying orderId.
        TestShop.idleUntil("the joined order") { confirm.isFinishing }
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(SelectPayActivity::class.java.name, pay.component?.className)
        val orderId = pay.getStringExtra("orderId")!!
        assertEquals(orderId, NetworkManager.groupApi().getGroupDetail(groupId).blockingFirst().data!!.orderId) // the friend's order is in the group
        TestShop.payFromBalance(orderId)

        val detail = detail(groupId)
        // After the friend pays, the group shows its success text and two members.
        assertTrue(texts(detail).contains("拼团成功，我们将尽快为您发货"))
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.rv_member).childCount)
        detail.findViewById<View>(R.id.btn_detail).performClick()
        val order = shadowOf(app).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, order.component?.className)
        assertEquals(orderId, order.getStringExtra("orderId"))
    }

    @Test
    fun aFailedGroupOffersToOpenItAgain() {
        // pay = false leaves the captain's order unpaid, so cancelling it makes the group fail.
        val groupId = newGroup(pay = false)
        NetworkManager.orderApi().cancelOrder(NetworkManager.groupApi().getGroupDetail(groupId).blockingFirst().data!!.orderId).blockingFirst()
        val detail = detail(groupId)
        assertTrue(texts(detail).contains("人数不足，拼团失败，我们将尽快为您退款"))
        // Reopen leads to the goods detail of g8, the product the group was for.
        detail.findViewById<View>(R.id.btn_reopen).performClick()
        val goods = shadowOf(app).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, goods.component?.className)
        assertEquals("g8", goods.getStringExtra("goodsId"))
    }
}
