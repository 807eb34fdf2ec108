/*
 * Runs the cart screen against TestShop's server. Each test logs in with an empty cart, fills it
 * through NetworkManager.cartApi(), then starts CartActivity and drives its rows and buttons.
 * Results are read back from the server: TestShop.cart() gives the sku ids, and favorites lists
 * page 1 of the favorites. The row helper only sees rows the RecyclerView has laid out, which is
 * why the tests make the activity visible and idle the main looper before looking rows up.
 */
package com.melbenix.shop.ui.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.server.Store
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The cart as a screen: move a row to the favorites, edit mode with batch favorite and batch delete, back. */
@RunWith(RobolectricTestRunner::class)
class CartActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Returns the goods ids on page 1 of the favorites. A missing list counts as empty.
     */
    private fun favorites() = NetworkManager.favoriteApi().listFavorite(1).blockingFirst().data!!.list.orEmpty().map { it.id }

    @Test
    fun cartScreenMovesToFavoritesAndEditsInBatches() {
        TestShop.loginWithEmptyCart()
        // Clears earlier favorites first so that the later "in favorites" checks prove the move
        // this test made.
        NetworkManager.favoriteApi().deleteFavorite("g4,g9,g10").blockingFirst()
        listOf("g4" to "s4a", "g9" to "s9a", "g10" to "s10a", "g11" to "s11a").forEach { (goods, sku) ->
            NetworkManager.cartApi().addToCart(goods, sku, 1).blockingFirst()
        }
        CartActivity.start(TestShop.host())
        // visible() gives the RecyclerView a size so that its rows get laid out.
        val screen = Robolectric.buildActivity(CartActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_cart)
        // Waits until the adapter holds the rows, then idles once more so they are laid out as
        // children.
        TestShop.idleUntil("the cart rows") { rv.adapter!!.itemCount == 4 }
        shadowOf(Looper.getMainLooper()).idle()
        // Finds a row among the laid-out children by the start of its name and fails if none
        // matches.
        fun row(name: String) = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_name).text.startsWith(name) }
        fun cartSkus() = TestShop.cart().map { it.specId }.toSet()

        // one row to the favorites
        row("有机米粉").findViewById<View>(R.id.tv_favorite).performClick()
        TestShop.idleUntil("the row moved") { rv.adapter!!.itemCount == 3 }
        // The row's move took s9a out of the cart.
        assertEquals(setOf("s4a", "s10a", "s11a"), cartSkus())
        assertTrue("g9" in favorites())

        // edit mode: check two rows, favorite one batch, delete the other
        screen.findViewById<View>(R.id.tv_topbar_right).performClick()
        val edit = screen.findViewById<View>(R.id.ll_edit)
        assertTrue(edit.isShown)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_order).visibility)
        assertEquals("完成", screen.findViewById<TextView>(R.id.tv_topbar_right).text.toString())
        row("果园时光").findViewById<View>(R.id.iv_check).performClick()
        // The delete button counts the checked rows.
        assertEquals("删除(1)", edit.findViewById<TextView>(R.id.tv_delete).text.toString())
        edit.findViewById<View>(R.id.tv_favorite).performClick()
        TestShop.idleUntil("the batch favorite") { rv.adapter!!.itemCount == 2 }
        assertEquals(setOf("s4a", "s11a"), cartSkus())
        assertTrue("g10" in favorites())

        // Lets the list settle after the row was removed so that the row lookups see current
        // children.
        shadowOf(Looper.getMainLooper()).idle()
        row("南风深海鱼油").findViewById<View>(R.id.iv_check).performClick()
        row("竹屋").findViewById<View>(R.id.iv_check).performClick()
        edit.findViewById<View>(R.id.tv_delete).performClick()
        TestShop.idleUntil("the batch delete") { (rv.adapter as com.melbenix.shop.adapter.CartAdapter).data.isEmpty() }
        assertTrue(cartSkus().isEmpty())
        // Batch delete removes g4 without adding it to the favorites.
        assertTrue("g4" !in favorites())

        screen.findViewById<View>(R.id.iv_topbar_left).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun goodsTakenOffTheShelfStayOutOfSelectAllAndTheTotalButCanBeDeleted() {
        // The cart holds two of g4 and one of g11. g11 is then marked off the shelf in the
        // server's own data.
        TestShop.loginWithEmptyCart()
        NetworkManager.cartApi().addToCart("g4", "s4a", 2).blockingFirst()
        NetworkManager.cartApi().addToCart("g11", "s11a", 1).blockingFirst()
        // Reads Store's private goods map through reflection and edits g11's JsonObject in place,
        // so the server reports it as off the shelf. The finally block removes the flag again so
        // other tests see g11 as normal.
        @Suppress("UNCHECKED_CAST")
        val g11 = (Store::class.java.getDeclaredField("goods").apply { isAccessible = true }.get(TestShop.store) as Map<String, JsonObject>).getValue("g11")
        g11.addProperty("offShelf", true)
        try {
            CartActivity.start(TestShop.host())
            val screen = Robolectric.buildActivity(CartActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
            val rv = screen.findViewById<RecyclerView>(R.id.rv_cart)
            TestShop.idleUntil("the cart rows") { rv.adapter!!.itemCount == 2 }
            shadowOf(Looper.getMainLooper()).idle()
            val gone = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_name).text.startsWith("竹屋") }
            // Outside edit mode, an off-shelf row has no check box.
            assertEquals(View.GONE, gone.findViewById<View>(R.id.iv_check).visibility)

            // Select all takes only g4. The total is 2 × 99.00 = 198.00, and 结算 counts that one
            // row.
            screen.findViewById<View>(R.id.tv_select_all).performClick()
            assertTrue(screen.findViewById<View>(R.id.tv_select_all).isSelected)
            assertEquals("合计：￥198.00", screen.findViewById<TextView>(R.id.tv_total).text.toString())
            assertEquals("结算(1)", screen.findViewById<TextView>(R.id.tv_order).text.toString())

            // In edit mode the off-shelf row can be checked. Together with g4, which is still
            // selected, the delete count reaches 2.
            screen.findViewById<View>(R.id.tv_topbar_right).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            gone.findViewById<View>(R.id.iv_check).let { assertTrue(it.isShown); it.performClick() }
            assertEquals("删除(2)", screen.findViewById<View>(R.id.ll_edit).findViewById<TextView>(R.id.tv_delete).text.toString())
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { it != gone }.findViewById<View>(R.id.iv_check).performClick()
            screen.findViewById<View>(R.id.ll_edit).findViewById<View>(R.id.tv_delete).performClick()
            TestShop.idleUntil("the row deleted") { rv.adapter!!.itemCount == 1 }
            assertEquals(listOf("s4a"), TestShop.cart().map { it.specId })
        } finally {
            g11.remove("offShelf")
        }
    }
}
