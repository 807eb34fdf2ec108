/*
 * Tests the cart tab of MainActivity under Robolectric. Two rows are put into an empty cart
 * through the cart API before the screen opens. Clicks on each row's check, plus and delete
 * controls and on select all are then checked against the total text and the checkout label.
 * Server-side changes are read back with TestShop.cart(). Checkout is checked through the
 * productInfo JSON extra of the ConfirmOrderActivity intent.
 */
package com.melbenix.shop.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.google.gson.JsonParser
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The cart tab: check, quantity, delete, the total of what is checked, and checkout. */
@RunWith(RobolectricTestRunner::class)
class CartFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun checkStepDeleteTotalAndCheckout() {
        TestShop.loginWithEmptyCart()
        // blockingFirst waits for each reply, so both rows exist before the tab loads: 2 units of
        // s4a and 1 unit of s10a.
        NetworkManager.cartApi().addToCart("g4", "s4a", 2).blockingFirst()
        NetworkManager.cartApi().addToCart("g10", "s10a", 1).blockingFirst()
        MainActivity.launch(TestShop.host(), 2)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val cart = main.supportFragmentManager.fragments.first { it is CartFragment }.requireView()
        val rv = cart.findViewById<RecyclerView>(R.id.rv_cart)
        TestShop.idleUntil("the cart rows") { rv.adapter!!.itemCount == 2 }
        // One more idle lets the rows lay out as children, which row() searches.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only attached children are searched, matching on the start of tv_name.
        fun row(name: String) = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_name).text.startsWith(name) }
        fun total() = cart.findViewById<TextView>(R.id.tv_total).text.toString()
        fun order() = cart.findViewById<TextView>(R.id.tv_order)
        // Nothing is checked when the tab opens, so the total is zero.
        assertEquals("合计：￥0", total())

        row("南风深海鱼油").findViewById<View>(R.id.iv_check).performClick()
        // The two checked units total 198.00, so one unit is 99.00.
        assertEquals("合计：￥198.00", total())
        assertEquals("结算(1)", order().text.toString())

        cart.findViewById<View>(R.id.tv_select_all).performClick()
        // Select all adds the one s10a unit: 287.00 - 198.00 = 89.00.
        assertEquals("合计：￥287.00", total())

        row("果园时光").findViewById<View>(R.id.iv_plus).performClick()
        // The total updates at once, 287 + 89 = 376, and the new quantity reaches the server
        // afterwards.
        assertEquals("合计：￥376.00", total())
        TestShop.idleUntil("the new quantity") { TestShop.cart().first { it.specId == "s10a" }.quantity == "2" }

        row("果园时光").findViewById<View>(R.id.tv_delete).performClick()
        // s4a is still checked after the delete, so the total falls back to 198.00.
        TestShop.idleUntil("the deleted row") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("s4a"), TestShop.cart().map { it.specId })
        assertEquals("合计：￥198.00", total())

        order().performClick()
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, confirm.component?.className)
        // productInfo holds only checked lines, here one line with quantity 2.
        val line = JsonParser.parseString(confirm.getStringExtra("productInfo")).asJsonArray.single().asJsonObject
        assertEquals("s4a", line["specId"].asString)
        assertEquals(2, line["quantity"].asInt)
    }
}
