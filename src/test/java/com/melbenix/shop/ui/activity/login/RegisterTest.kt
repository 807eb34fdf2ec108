/*
 * Registers a new account through `RegisterActivity` in two steps. First the phone and SMS code
 * are verified, and only then is the password section (`ll_password`) shown. Later presses of the
 * same done button submit password and user name. The test checks that mismatched passwords are
 * refused at once without a request. It then checks that a server refusal for a missing user name
 * can be corrected without fetching a new code. It ends by logging in through the API with the new
 * credentials.
 */
package com.melbenix.shop.ui.activity.login

import android.view.View
import app.network.NetworkManager
import android.widget.CheckBox
import android.widget.EditText
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Register from the login screen: phone and SMS code, then user name and password (a refused step keeps
 *  the verified code); the new account logs in. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun registerThenLogIn() {
        // Any started activity can launch the login screen; a bare `Activity` is enough as the
        // caller.
        LoginActivity.start(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.findViewById<View>(R.id.tv_topbar_right).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, next.component?.className)
        val reg = Robolectric.buildActivity(RegisterActivity::class.java, next).setup().get()
        // Takes a nullable text because `smsCode` is passed straight in. This helper types into
        // the register screen, not the login screen.
        fun type(id: Int, text: String?) = reg.findViewById<EditText>(id).setText(text)
        type(R.id.et_phone, "13900000001")
        reg.findViewById<View>(R.id.tv_get_code).performClick()
        TestShop.idleUntil("the code") { TestShop.store.smsCode("13900000001", 3) != null }
        type(R.id.et_code, TestShop.store.smsCode("13900000001", 3))
        reg.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        reg.findViewById<View>(R.id.btn_done).performClick()
        // The done button first submits phone and code. The password section becomes visible only
        // after the server accepts them.
        TestShop.idleUntil("the password step") { reg.findViewById<View>(R.id.ll_password).visibility == View.VISIBLE }
        type(R.id.et_password, "abc123")
        type(R.id.et_password_again, "abc321")
        reg.findViewById<View>(R.id.btn_done).performClick() // the passwords differ: refused at once
        // The mismatch is caught on the screen itself, so the toast is there without waiting.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        type(R.id.et_password_again, "abc123")
        reg.findViewById<View>(R.id.btn_done).performClick() // the user name forgotten: refused, the verified code kept
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "缺少参数username" }
        type(R.id.et_user_name, "newbie")
        reg.findViewById<View>(R.id.btn_done).performClick()
        // Registration is done when the screen finishes. The API login below proves the account
        // and password were stored.
        TestShop.idleUntil("the registration") { reg.isFinishing }

        val res = NetworkManager.mineApi().loginByPassword("newbie", "abc123").blockingFirst()
        assertTrue(res.errorMessage, res.isSuccess)
    }
}
