package com.melbenix.shop.ui.activity.order

import android.view.View
import android.widget.TextView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.CartActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Checkout from the cart: the quote with the default address, then submit opens pay. */
@RunWith(RobolectricTestRunner::class)
class ConfirmOrderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.loginWithEmptyCart() // only what this test puts in the cart is checked out
        NetworkManager.addressApi().addAddress("张三", "13900000000", "110000", "北京市", "110100", "北京市",
            "110101", "东城区", "长安街1号", 1).blockingFirst()
        NetworkManager.cartApi().addToCart("g10", "s10a", 2).blockingFirst()
    }

    @Test
    fun cartCheckoutQuotesWithTheDefaultAddressAndSubmitOpensPay() {
        CartActivity.start(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        val cart = Robolectric.buildActivity(CartActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        TestShop.idleUntil("the cart") { TestShop.visibleTexts(cart.window.decorView).any { it.contains("果园时光每日坚果") } }
        cart.findViewById<View>(R.id.tv_select_all).performClick()
        cart.findViewById<View>(R.id.tv_order).performClick()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, next.component?.className)
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java, next).setup().visible().get()
        val total = confirm.findViewById<TextView>(R.id.tv_total_money)
        TestShop.idleUntil("the quote") { total.text.startsWith("应付") }
        assertEquals("张三", confirm.findViewById<TextView>(R.id.tv_name).text.toString())
        assertTrue(TestShop.visibleTexts(confirm.window.decorView).any { it.contains("果园时光每日坚果") })

        confirm.findViewById<View>(R.id.tv_pay).performClick()
        TestShop.idleUntil("the submitted order") { confirm.isFinishing }
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(SelectPayActivity::class.java.name, pay.component?.className)
        assertTrue(total.text.endsWith(
            Robolectric.buildActivity(SelectPayActivity::class.java, pay).setup().visible().get()
                .let { sp -> sp.findViewById<TextView>(R.id.tv_money).also { m -> TestShop.idleUntil("the pay info") { m.text.isNotEmpty() } }.text }
        ))
    }
}
