/*
 * Covers a login whose token the server does not know: the cart screen shows the expired-login
 * dialog instead of loading. Both tests go through openCartWithAnExpiredLogin, which fakes the
 * login, opens the cart and returns it together with the dialog. One test then logs in again and
 * checks the cart fills. The other cancels and checks the user is logged out.
 */
package com.melbenix.shop.ui.activity

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.TestShop
import com.melbenix.shop.bean.LoginUserBean
import com.melbenix.shop.utils.SpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A login the server no longer knows (code 5): the dialog, then logging in again or giving up. */
@RunWith(RobolectricTestRunner::class)
class ExpiredLoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    private fun openCartWithAnExpiredLogin(): Pair<ActivityController<CartActivity>, AlertDialog> {
        // Logs in locally with an id and token the server has never issued, so the first cart
        // request is refused.
        MelbenixApplication.onLogin(LoginUserBean(id = "u-gone").apply { token = "expired-token" })
        CartActivity.start(TestShop.host())
        val cart = Robolectric.buildActivity(CartActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        TestShop.idleUntil("the expired-login dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's visible texts must include both the title and the message.
        assertTrue(TestShop.visibleTexts(dialog.window!!.decorView).containsAll(listOf("登录失效", "登录失效，请重新登录")))
        return cart to dialog
    }

    /**
     * True when any visible text on the screen contains one of TestShop's goods names.
     */
    private fun showsGoods(cart: CartActivity) =
        TestShop.visibleTexts(cart.window.decorView).any { t -> TestShop.goodsNames.any { t.contains(it) } }

    @Test
    fun loggingInAgainGoesOn() {
        val (cart, dialog) = openCartWithAnExpiredLogin()
        // Nothing from the cart shows while the dialog is up.
        assertFalse(showsGoods(cart.get()))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The cart is paused while the login screen is used and resumed after, so it reloads with
        // the new token.
        cart.pause()
        TestShop.loginOnScreen()
        assertNotEquals("expired-token", SpHelper.token)
        cart.resume()
        TestShop.idleUntil("the cart with the server's suggestions") { showsGoods(cart.get()) }
    }

    @Test
    fun cancelLogsOut() {
        val (_, dialog) = openCartWithAnExpiredLogin()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling lets the cancel handler's posted work finish before the logout is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MelbenixApplication.isLogin())
    }
}
