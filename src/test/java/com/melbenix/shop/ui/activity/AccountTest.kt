/*
 * Drives the account screens end to end under Robolectric against TestShop's server, which is
 * installed before each test. Each step follows the app's own navigation: open waits for the next
 * started intent, checks its class and builds that activity from it. SMS codes are read from
 * TestShop.store instead of a phone. The outcome is then checked against the same server through
 * NetworkManager.mineApi(), for example by logging in with the new password. Helpers chain in the
 * order the screens appear: accountSafe, then code, then setPassword.
 */
package com.melbenix.shop.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.network.NetworkManager
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.utils.SpHelper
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
import org.robolectric.shadows.ShadowToast

/** Verify the phone (forgotten password, new password, new phone), set the password, change the phone, close the account. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Appends nine digits from nanoTime, zero padded, to "16". For example, a remainder of 123456
     * gives "16000123456", always 11 digits long.
     */
    private fun newMobile() = "16" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')

    /**
     * nextStartedActivity consumes the pending intent, so any start left unchecked would be picked
     * up by the next call. Building the activity from that same intent lets its extras reach the
     * screen.
     */
    private fun <T : Activity> open(cls: Class<T>): T {
        TestShop.idleUntil("${cls.simpleName} started") { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Account safety, reached from the settings. */
    private fun accountSafe(): AccountSafeActivity {
        // Settings is started from the host, and its account row then starts the account-safety
        // screen. Both screens pass through open in that order.
        SettingActivity.launch(TestShop.host())
        open(SettingActivity::class.java).findViewById<View>(R.id.tv_account).performClick()
        return open(AccountSafeActivity::class.java)
    }

    /** Asks for the code sent to [mobile] as [type] and types it in. */
    private fun code(screen: Activity, mobile: String, type: Int) {
        val getCode = screen.findViewById<TextView>(R.id.tv_get_code)
        // The code only exists in the store once the request has come back. That is why the test
        // waits for the countdown text, which ends in 秒, before reading the code. The tests use
        // type 2 for password flows and type 4 for changing the phone.
        getCode.performClick()
        TestShop.idleUntil("the SMS code") { getCode.text.endsWith("秒") }
        screen.findViewById<EditText>(R.id.et_code).setText(TestShop.store.smsCode(mobile, type))
    }

    /** The alert dialog shown last (a loading dialog may show after it). */
    private fun alert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /**
     * Idling the main looper runs the click handler and any work it posts before the caller
     * asserts anything. A null dialog fails here.
     */
    private fun tap(dialog: AlertDialog?, which: Int) {
        dialog!!.getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Expects the password screen to be the next started activity. Both fields get the same text,
     * so the screen's own mismatch check passes. The method returns the alert that appears once
     * the server has accepted the password.
     */
    private fun setPassword(password: String): AlertDialog? {
        val update = open(UpdatePasswordActivity::class.java)
        update.findViewById<EditText>(R.id.et_password).setText(password)
        update.findViewById<EditText>(R.id.et_password_again).setText(password)
        update.findViewById<View>(R.id.btn_done).performClick()
        TestShop.idleUntil("the new password") { alert() != null }
        return alert()
    }

    @Test
    fun forgottenPasswordIsSetAgainThroughTheVerifiedPhone() {
        val mobile = TestShop.newUser(false)
        LoginActivity.start(TestShop.host())
        val login = open(LoginActivity::class.java)
        login.findViewById<View>(R.id.tv_by_password).performClick()
        login.findViewById<View>(R.id.tv_forget_password).performClick()
        val verify = open(VerifyPhoneActivity::class.java)
        verify.findViewById<EditText>(R.id.et_phone).setText(mobile)
        // The phone was typed by hand because this flow starts logged out.
        code(verify, mobile, 2)
        verify.findViewById<View>(R.id.btn_next).performClick()
        // Confirming the alert should close both the verify and login screens and start a fresh
        // login screen.
        tap(setPassword("forgot-123"), DialogInterface.BUTTON_POSITIVE)
        assertTrue(verify.isFinishing)
        assertTrue(login.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(mobile, NetworkManager.mineApi().loginByPassword(mobile, "forgot-123").blockingFirst().data?.mobile)
    }

    @Test
    fun newPasswordFromAccountSafetyLogsOut() {
        val mobile = TestShop.newUser(true)
        val safe = accountSafe()
        safe.findViewById<View>(R.id.tv_password).performClick()
        val verify = open(VerifyPhoneActivity::class.java)
        // The tip masks the middle of the number. For example, 13812345678 is shown as
        // 138****5678.
        assertTrue(verify.findViewById<TextView>(R.id.tv_tip).text.endsWith(mobile.take(3) + "****" + mobile.takeLast(4)))
        code(verify, mobile, 2)
        verify.findViewById<View>(R.id.btn_next).performClick()
        // The negative button here is expected to log out and close the account-safety and verify
        // screens.
        tap(setPassword("new-123456"), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(MelbenixApplication.isLogin())
        assertTrue(safe.isFinishing)
        assertTrue(verify.isFinishing)
        assertEquals(mobile, NetworkManager.mineApi().loginByPassword(mobile, "new-123456").blockingFirst().data?.mobile)
    }

    @Test
    fun newPhoneAfterVerifyingTheOldOne() {
        val old = TestShop.newUser(true)
        accountSafe().findViewById<View>(R.id.ll_phone).performClick()
        val verify = open(VerifyPhoneActivity::class.java)
        // The old number is verified first. The new number later gets its own code, also of type
        // 4.
        code(verify, old, 4)
        verify.findViewById<View>(R.id.btn_next).performClick()
        val change = open(ChangePhoneActivity::class.java)
        val mobile = newMobile()
        change.findViewById<EditText>(R.id.et_phone).setText(mobile)
        code(change, mobile, 4)
        change.findViewById<View>(R.id.btn_done).performClick()
        // Finishing is the sign that the server accepted the change. The phone is then checked
        // both in SpHelper and on the server.
        TestShop.idleUntil("the new phone") { change.isFinishing }
        assertTrue(verify.isFinishing)
        assertEquals(mobile, SpHelper.phone)
        assertEquals(mobile, NetworkManager.mineApi().getUserInfo().blockingFirst().data?.mobile)
    }

    @Test
    fun closingTheAccountAfterConfirmingLogsOut() {
        val mobile = TestShop.newUser(true)
        accountSafe().findViewById<View>(R.id.tv_destroy).performClick()
        val confirm = alert()
        tap(confirm, DialogInterface.BUTTON_POSITIVE)
        // The first alert is the confirmation. The test waits for a different alert, the server's
        // answer, before confirming that one too.
        TestShop.idleUntil("the answer") { alert().let { it != null && it != confirm } }
        tap(alert(), DialogInterface.BUTTON_POSITIVE)
        assertFalse(MelbenixApplication.isLogin())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // After closing the account, verifying a fresh code for the number must answer that the
        // number is not registered.
        val code = NetworkManager.mineApi().sendSmsCode(mobile, 2).blockingFirst().data?.validationCode
        assertEquals("该手机号未注册", NetworkManager.mineApi().verifySmsCode(mobile, code, 2).blockingFirst().message)
    }

    @Test
    fun aWrongCodeATakenPhoneAndUnlikePasswordsStopTheFlow() {
        val taken = TestShop.newUser(false)
        val old = TestShop.newUser(true)
        accountSafe().findViewById<View>(R.id.ll_phone).performClick()
        val verify = open(VerifyPhoneActivity::class.java)
        code(verify, old, 4)
        val right = verify.findViewById<EditText>(R.id.et_code).text.toString()
        // The wrong code always differs from the right one: if the right code is 000000 the test
        // types 111111, otherwise 000000.
        verify.findViewById<EditText>(R.id.et_code).setText(if (right == "000000") "111111" else "000000")
        verify.findViewById<View>(R.id.btn_next).performClick()
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误或已失效" }
        // A refused code must not start the next screen.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        verify.findViewById<EditText>(R.id.et_code).setText(right)
        verify.findViewById<View>(R.id.btn_next).performClick()
        val change = open(ChangePhoneActivity::class.java)
        change.findViewById<EditText>(R.id.et_phone).setText(taken)
        code(change, taken, 4)
        change.findViewById<View>(R.id.btn_done).performClick()
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "该手机号已被其他账号使用" }
        // A number already used by another account is refused. The screen stays open and the
        // server keeps the old number.
        assertFalse(change.isFinishing)
        assertEquals(old, NetworkManager.mineApi().getUserInfo().blockingFirst().data?.mobile)

        // A token the server does not know lets the server-side refusal be tested separately from
        // the on-screen checks.
        UpdatePasswordActivity.start(TestShop.host(), "no-such-token")
        val update = open(UpdatePasswordActivity::class.java)
        update.findViewById<EditText>(R.id.et_password).setText("abc123")
        update.findViewById<EditText>(R.id.et_password_again).setText("abc124")
        update.findViewById<View>(R.id.btn_done).performClick()
        // This toast is asserted straight after the click with no waiting, so the mismatch is
        // caught before any request is made.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        update.findViewById<EditText>(R.id.et_password_again).setText("abc123")
        update.findViewById<View>(R.id.btn_done).performClick()
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "验证已失效，请重新获取验证码" }
        // The refusal shows no alert and leaves the user logged in.
        assertEquals(null, alert())
        assertTrue(MelbenixApplication.isLogin())
    }
}
