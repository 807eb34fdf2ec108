/*
 * Opens the pay screen for an order submitted in setUp and tries each pay type on it. setUp logs
 * in, adds an address and submits one order, so each test begins from an unpaid order id of its
 * own. open() waits for the three pay type rows, payWith() picks a row by the start of its name
 * and presses pay, and unpaid() reads the remaining amount from the pay info API to tell whether
 * the server took any payment.
 */
package com.melbenix.shop.ui.activity.pay

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Paying a submitted order: balance with the SMS code dialog pays it; the WeChat and Alipay stand-ins leave it unpaid. */
@RunWith(RobolectricTestRunner::class)
class SelectPayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set anew in setUp before every test.
     */
    private lateinit var orderId: String

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
        NetworkManager.addressApi().addAddress("李四", "13900000001", "110000", "北京市", "110100", "北京市",
            "110101", "东城区", "长安街2号", 1).blockingFirst()
        orderId = TestShop.submitOrder("s10a" to 1)
    }

    private fun open(): SelectPayActivity {
        // Any launched Activity serves as the starting context; the intent it records is built
        // into the pay screen next.
        SelectPayActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), orderId)
        val pay = Robolectric.buildActivity(SelectPayActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // Waits until exactly three rows are bound.
        TestShop.idleUntil("the pay types") { pay.findViewById<RecyclerView>(R.id.rv).childCount == 3 }
        return pay
    }

    private fun payWith(pay: SelectPayActivity, name: String) {
        val rows = pay.findViewById<RecyclerView>(R.id.rv)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_pay_way).text.startsWith(name) }.performClick()
        // Lets the selection settle on the main looper before the pay button reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        pay.findViewById<android.view.View>(R.id.btn_pay).performClick()
    }

    private fun unpaid() = NetworkManager.payApi().getPayInfo(orderId).blockingFirst().data?.unpaidPrice

    @Test
    fun balancePayWithTheSmsCodePaysTheOrder() {
        val pay = open()
        val amount = unpaid()!!
        // The shown amount, once the ￥ sign and spaces are stripped, has to equal the server's
        // unpaid price.
        assertEquals(amount, pay.findViewById<TextView>(R.id.tv_money).text.toString().replace("￥", "").trim())
        payWith(pay, "余额支付")
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val getCode = dialog.findViewById<TextView>(R.id.tv_get_code)
        getCode.performClick()
        // Once a code is sent the button counts down in text ending in 秒, and it stays disabled
        // meanwhile.
        TestShop.idleUntil("the SMS code") { getCode.text.endsWith("秒") }
        assertFalse(getCode.isEnabled)
        // The code is read back from the store, so the dialog gets the one actually issued.
        dialog.findViewById<EditText>(R.id.et).setText(TestShop.store.smsCode("13800000000", 5))
        dialog.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // The screen finishes only after the payment goes through, and then it starts the result
        // screen.
        TestShop.idleUntil("the payment") { pay.isFinishing }
        val result = shadowOf(app).nextStartedActivity
        assertEquals(PayResultActivity::class.java.name, result.component?.className)
        assertEquals(true, result.getBooleanExtra("success", false))
    }

    @Test
    fun wechatAndAlipayStandInsLeaveTheOrderUnpaidAndSaySo() {
        val pay = open()
        val amount = unpaid()
        payWith(pay, "微信支付")
        // The WeChat answer is a toast shown at once, with no wait.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        payWith(pay, "支付宝")
        // The Alipay failure comes back asynchronously.
        TestShop.idleUntil("the Alipay answer") { ShadowToast.getTextOfLatestToast() == "订单支付失败" }
        assertFalse(pay.isFinishing)
        // Neither attempt changed the unpaid amount.
        assertEquals(amount, unpaid())
    }
}
