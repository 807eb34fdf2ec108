package app.network

import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.TestShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own calls against the shop server replacement: SMS login, add to the cart, the cart read back. */
@RunWith(RobolectricTestRunner::class)
class ShopServerThroughAppTest {
    @Test
    fun loggedInUserAddsToTheCartAndReadsItBack() {
        TestShop.use()
        val mobile = "13900000042"
        assertTrue(NetworkManager.mineApi().sendSmsCode(mobile, 1).blockingFirst().isSuccess)
        val login = NetworkManager.mineApi().loginByCode(mobile, TestShop.store.smsCode(mobile, 1)).blockingFirst()
        MelbenixApplication.onLogin(login.data)

        assertTrue(NetworkManager.cartApi().addToCart("g10", "s10a", 2).blockingFirst().isSuccess)
        val cart = NetworkManager.cartApi().getCartDetail().blockingFirst().data!!
        assertEquals(listOf("g10" to "2"), cart.products!!.map { it.productId to it.quantity })
    }
}
