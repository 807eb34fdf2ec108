/*
 * Drives the login screen under Robolectric, starting each test logged out. Tests reach it from
 * the mine tab's avatar, from settings, or through `LoginActivity.checkLoginAction`, and cover
 * password, SMS code and a WeChat answer given straight to `onComplete`. Each test reads started
 * intents from the application's shadow and builds the next activity from that intent. They then
 * wait on a toast or on `isFinishing`. Success is judged by `MelbenixApplication.isLogin()` and,
 * for third-party login, by asking the API for the bound phone and nickname.
 */
package com.melbenix.shop.ui.activity.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.ChangePhoneActivity
import com.melbenix.shop.ui.activity.SettingActivity
import com.melbenix.shop.ui.fragment.MineFragment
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
import org.robolectric.shadows.ShadowToast
import app.network.NetworkManager
import com.umeng.socialize.bean.SHARE_MEDIA

/** Login from the mine tab (logged out), by password, by SMS code and by a third party; the queued action runs after it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A getter rather than a stored value, so every use fetches the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Logging out after `TestShop.use()` makes every test start logged out, which the mine-tab
        // assertion in `openLogin` depends on.
        TestShop.use()
        MelbenixApplication.onLogout()
    }

    /**
     * Asserts the logged-out mine tab (its 登录/注册 entry among others), taps the avatar and requires
     * the next started intent to target `LoginActivity`. It builds the screen from that same
     * intent so any extras reach it.
     */
    private fun openLogin(): LoginActivity {
        val mine = TestShop.mineTab()
        assertTrue(TestShop.visibleTexts(mine).containsAll(listOf("登录/注册", "收藏夹", "帮助中心")))
        mine.findViewById<View>(R.id.iv_avatar).performClick()
        // `nextStartedActivity` takes the intent off the shadow's queue, so a second read returns
        // a different intent or null.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun wrongPasswordIsRefused() {
        val login = openLogin()
        login.findViewById<View>(R.id.tv_by_password).performClick() // the screen opens on the SMS-code form
        login.type(R.id.et_user_name, "demo")
        login.type(R.id.et_password, "654321")
        // The agreement box is ticked so the refusal comes from the password check, not from the
        // agreement check tested further down.
        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        // A refused login leaves the screen open and the user logged out.
        assertFalse(login.isFinishing)
        assertFalse(MelbenixApplication.isLogin())
    }

    @Test
    fun smsCodeLogin() {
        val login = openLogin()
        login.findViewById<View>(R.id.tv_by_code).performClick()
        login.type(R.id.et_phone, "13800000000")
        login.findViewById<View>(R.id.tv_get_code).performClick()
        // The code is read from the test store once the request has gone through. The same second
        // argument is used again on the next line to read it.
        TestShop.idleUntil("the code") { TestShop.store.smsCode("13800000000", 1) != null }
        login.type(R.id.et_code, TestShop.store.smsCode("13800000000", 1))
        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        // The screen finishing is the sign of success; the login state is checked only after it.
        TestShop.idleUntil("the login") { login.isFinishing }
        assertTrue(MelbenixApplication.isLogin())
    }

    @Test
    fun passwordLoginRunsTheQueuedActionThenOpensTheScreenAskedFor() {
        // Counts calls of the queued action, so the later check of exactly 1 shows it ran once and
        // only after the login.
        var ran = 0
        LoginActivity.checkLoginAction(TestShop.host()) { ran++ } // e.g. a favourite tapped while logged out
        TestShop.mineTab().findViewById<View>(R.id.iv_topbar_right_2).performClick() // settings, asked for logged out
        val next = shadowOf(app).nextStartedActivity
        // The login intent wraps the settings screen as the Parcelable extra "nextIntent"; the
        // same intent builds the login screen below.
        assertEquals(SettingActivity::class.java.name, next.getParcelableExtra<Intent>("nextIntent")?.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        login.findViewById<View>(R.id.tv_by_password).performClick()
        login.type(R.id.et_user_name, "demo")
        login.type(R.id.et_password, "123456")
        login.findViewById<View>(R.id.btn_login).performClick()
        // The agreement is checked before any request, so this toast is read at once without
        // waiting, and nothing logs in.
        assertEquals("请阅读并同意《用户协议》和《隐私协议》", ShadowToast.getTextOfLatestToast())
        assertFalse(MelbenixApplication.isLogin())

        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        TestShop.idleUntil("the login") { login.isFinishing }
        assertTrue(MelbenixApplication.isLogin())
        assertEquals(1, ran)
        // After the queued action, the login screen starts the screen carried in "nextIntent".
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aLoginScreenLeftWithoutLoggingInDropsItsQueuedAction() {
        var ran = 0
        LoginActivity.checkLoginAction(TestShop.host()) { ran++ }
        // The login screen that `checkLoginAction` started is built, backed out of and destroyed
        // before any login happens.
        val left = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        left.get().onBackPressed()
        left.pause().stop().destroy()
        // This second login is started by the user, not by the queued action, so `ran` staying 0
        // shows that leaving the first screen discarded the action.
        TestShop.mineTab().findViewById<View>(R.id.iv_avatar).performClick() // a later login of the user's own
        TestShop.loginOnScreen()
        assertTrue(MelbenixApplication.isLogin())
        assertEquals(0, ran)
    }

    @Test
    fun thirdPartyLoginOfAnUnboundAccountBindsAPhoneThenIsLoggedIn() {
        val login = openLogin()
        // Drains every for-result start the login screen has queued so far. The next for-result
        // read can then only be the bind screen.
        while (shadowOf(login).nextStartedActivityForResult != null) Unit // the login screen's own start
        login.findViewById<View>(R.id.tv_by_wechat).performClick() // the stand-in has no WeChat: its error hides the loading
        assertFalse(login.findViewById<View>(R.id.layout_loading).isShown)
        // `nanoTime` gives a uid not seen before, so the store treats it as an account with no
        // phone bound.
        val uid = "wx-${System.nanoTime()}"
        login.onComplete(SHARE_MEDIA.WEIXIN, 0, mutableMapOf("uid" to uid, "name" to "微信用户")) // what WeChat would answer
        TestShop.idleUntil("the bind screen") { shadowOf(login).peekNextStartedActivityForResult() != null }
        val bind = shadowOf(login).nextStartedActivityForResult
        assertEquals(ChangePhoneActivity::class.java.name, bind.intent.component?.className)
        val phone = Robolectric.buildActivity(ChangePhoneActivity::class.java, bind.intent).setup().get()
        // "15" plus nine zero-padded digits from `nanoTime` gives an 11-digit number. A time
        // ending in 000012345 gives 15000012345.
        val mobile = "15" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        phone.findViewById<EditText>(R.id.et_phone).setText(mobile)
        phone.findViewById<View>(R.id.tv_get_code).performClick()
        TestShop.idleUntil("the code") { TestShop.store.smsCode(mobile, 4) != null }
        phone.findViewById<EditText>(R.id.et_code).setText(TestShop.store.smsCode(mobile, 4))
        phone.findViewById<View>(R.id.btn_done).performClick()
        TestShop.idleUntil("the binding") { phone.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        // The bind screen's `RESULT_OK` is handed back to the login screen, which then finishes as
        // logged in.
        shadowOf(login).receiveResult(bind.intent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        assertTrue(MelbenixApplication.isLogin())
        // Checks from the server side: the account's mobile is the bound number, and a platform
        // login with the same uid returns the name sent to `onComplete`.
        assertEquals(mobile, NetworkManager.mineApi().getUserInfo().blockingFirst().data?.mobile)
        assertEquals("微信用户", NetworkManager.mineApi().loginByPlatform(uid, 1).blockingFirst().data?.nickname)
    }
}
