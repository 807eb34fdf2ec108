package com.melbenix.shop.ui.activity.login

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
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

/** Login from the mine tab (logged out), by password and by SMS code; the queued action runs after it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        MelbenixApplication.onLogout()
    }

    private fun openLogin(): LoginActivity {
        val tab = Intent(app, MainActivity::class.java).putExtra("tabIndex", 3) // as MainActivity.launch(ctx, 3)
        val main = Robolectric.buildActivity(MainActivity::class.java, tab).setup().visible().get()
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
        assertTrue(TestShop.visibleTexts(mine).containsAll(listOf("登录/注册", "收藏夹", "帮助中心")))
        mine.findViewById<View>(R.id.iv_avatar).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun wrongPasswordIsRefused() {
        val login = openLogin()
        login.type(R.id.et_user_name, "demo")
        login.type(R.id.et_password, "654321")
        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        TestShop.idleUntil("the refusal") { ShadowToast.shownToastCount() > 0 }
        assertFalse(login.isFinishing)
        assertFalse(MelbenixApplication.isLogin())
    }

    @Test
    fun smsCodeLogin() {
        val login = openLogin()
        login.findViewById<View>(R.id.tv_by_code).performClick()
        login.type(R.id.et_phone, "13800000000")
        login.findViewById<View>(R.id.tv_get_code).performClick()
        TestShop.idleUntil("the code") { TestShop.store.smsCode("13800000000", 1) != null }
        login.type(R.id.et_code, TestShop.store.smsCode("13800000000", 1))
        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        TestShop.idleUntil("the login") { login.isFinishing }
        assertTrue(MelbenixApplication.isLogin())
    }
}
