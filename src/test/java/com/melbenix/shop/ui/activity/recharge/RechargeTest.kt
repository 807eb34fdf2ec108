/*
 * Reaches the two recharge screens the way a user does, through the balance screen's recharge
 * button and the chooser dialog it opens. It then checks each screen's input rules and what the
 * server records. recharge() asserts which activity a chooser item starts and builds it from that
 * intent. The online path ends in an order handed to the pay screen, checked through the pay info
 * API. The prepaid card path changes the balance read from the mine home API, parsed to BigDecimal
 * so the credit can be added exactly.
 */
package com.melbenix.shop.ui.activity.recharge

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.MyAccountActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.math.BigDecimal

/** Recharge from the balance screen's menu: online (on to pay) and with a prepaid card. */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
    }

    /**
     * Generic over the activity class, so each test gets its own screen type back.
     */
    private fun <T : Activity> recharge(item: String, cls: Class<T>): T {
        MyAccountActivity.start(TestShop.host())
        val account = Robolectric.buildActivity(MyAccountActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        account.findViewById<View>(R.id.tv_recharge).performClick()
        // The chooser is a dialog; idling lets it show before an item in it is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, item)
        // Fails at once if the chosen item starts some other screen.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        return Robolectric.buildActivity(cls, next).setup().visible().get()
    }

    @Test
    fun onlineRechargeGoesOnToPay() {
        val screen = recharge("支付充值", OnlinePayRechargeActivity::class.java)
        // The preset both fills the amount field and marks itself selected.
        screen.findViewById<View>(R.id.tv_50).performClick()
        assertEquals("50", screen.findViewById<EditText>(R.id.et_money).text.toString())
        assertTrue(screen.findViewById<View>(R.id.tv_50).isSelected)
        screen.findViewById<View>(R.id.btn_done).performClick()
        // The recharge order is made on the server before the pay screen starts, so the test waits
        // for any start instead of reading the queue at once.
        TestShop.idleUntil("the recharge order") { shadowOf(app).peekNextStartedActivity() != null }
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(SelectPayActivity::class.java.name, pay.component?.className)
        // The order handed to the pay screen owes the preset amount, written with two decimals.
        assertEquals("50.00", NetworkManager.payApi().getPayInfo(pay.getStringExtra("orderId")).blockingFirst().data?.unpaidPrice)
    }

    @Test
    fun prepaidCardRecharge() {
        // The balance before, parsed so the card's credit can be added to it exactly.
        val before = BigDecimal(NetworkManager.mineApi().mineHome().blockingFirst().data!!.balance)
        val screen = recharge("预付卡充值", PrepaidCardRechargeActivity::class.java)
        screen.findViewById<EditText>(R.id.et_card_code).setText("CARD-0001")
        screen.findViewById<EditText>(R.id.et_card_password).setText("123456")
        screen.findViewById<View>(R.id.iv_toggle_password).performClick() // the password shown
        // A null transformation method means the field shows its text in plain.
        assertNull(screen.findViewById<EditText>(R.id.et_card_password).transformationMethod)
        // Done only shows a tip naming the card; nothing is sent until btn_recharge is pressed.
        screen.findViewById<View>(R.id.btn_done).performClick()
        assertEquals("确认使用卡号 CARD-0001 进行充值?", screen.findViewById<TextView>(R.id.tv_tip).text.toString())
        screen.findViewById<View>(R.id.btn_recharge).performClick()
        TestShop.idleUntil("the recharge") { ShadowDialog.getLatestDialog() is AlertDialog }
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog reports the amount the store credited for this card.
        assertEquals("已为您充值 100.00 元", done.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismissing the dialog is what finishes the screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        // RESULT_OK lets the screen that opened it know a recharge went through.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // BigDecimal equality also compares scale, so the balance has to come back with the same
        // number of decimals as the sum; a balance of 5.00 plus 100.00 must read 105.00.
        assertEquals(before + BigDecimal("100.00"), BigDecimal(NetworkManager.mineApi().mineHome().blockingFirst().data!!.balance))
    }

    @Test
    fun anEmptyAmountAWrongPasswordAndAUsedCardAreRefused() {
        val online = recharge("支付充值", OnlinePayRechargeActivity::class.java)
        // With the amount empty, done only toasts and starts nothing.
        online.findViewById<View>(R.id.btn_done).performClick()
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        online.findViewById<View>(R.id.tv_100).performClick()
        online.findViewById<EditText>(R.id.et_money).setText("120") // typed by hand: no preset stays chosen
        assertFalse(online.findViewById<View>(R.id.tv_100).isSelected)

        // A second trip through the account screen; the online screen stays where it is.
        val card = recharge("预付卡充值", PrepaidCardRechargeActivity::class.java)
        // Fills both fields, then presses done and recharge back to back, the two steps the
        // prepaid test takes.
        fun use(code: String, password: String) {
            card.findViewById<EditText>(R.id.et_card_code).setText(code)
            card.findViewById<EditText>(R.id.et_card_password).setText(password)
            card.findViewById<View>(R.id.btn_done).performClick()
            card.findViewById<View>(R.id.btn_recharge).performClick()
        }
        use("CARD-0002", "000000")
        // A wrong password gets a toast, and the confirm tip is hidden again.
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "卡号或密码错误" }
        TestShop.idleUntil("the tip hidden") { !card.findViewById<View>(R.id.fl_tip).isShown }
        NetworkManager.accountApi().prepaidCardRecharge("CARD-0002", "654321").blockingFirst() // used up
        // Read after the API recharge, so only the screen's attempt is compared below.
        val before = NetworkManager.mineApi().mineHome().blockingFirst().data!!.balance
        use("CARD-0002", "654321")
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "该卡已使用" }
        // The used card leaves the screen open and the balance unchanged.
        assertFalse(card.isFinishing)
        assertEquals(before, NetworkManager.mineApi().mineHome().blockingFirst().data!!.balance)
    }
}
