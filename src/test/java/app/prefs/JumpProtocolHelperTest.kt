/*
 * Drives JumpProtocolHelper.jump from real activities under Robolectric, against the local shop
 * server that TestShop.use prepares before each test. Each case passes a link and checks what jump
 * returns and what it causes: the target class and extras of the next started Intent, the main
 * screen's ViewPager item, the dialogs it shows, or the cart rows stored on the server. Links that
 * need a login are tried both logged out, where the login screen comes first, and after logging in
 * on that screen.
 */
package app.prefs

import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.network.NetworkManager
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.CartActivity
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.ScanActivity
import com.melbenix.shop.ui.activity.WebViewActivity
import com.melbenix.shop.ui.activity.brand.BrandListActivity
import com.melbenix.shop.ui.activity.coupon.CouponListActivity
import com.melbenix.shop.ui.activity.group.GroupDetailActivity
import com.melbenix.shop.ui.activity.group.GroupShoppingActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.ui.activity.national.NationalBrandActivity
import com.melbenix.shop.ui.activity.national.NationalHomeActivity
import com.melbenix.shop.ui.activity.national.NationalPavilionActivity
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity
import com.melbenix.shop.ui.activity.refund.RefundDetailActivity
import com.melbenix.shop.ui.activity.search.SearchActivity
import com.melbenix.shop.ui.activity.search.SearchResultActivity
import com.melbenix.shop.ui.dialog.SkuBottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The link router: web links, the appAction marker and every melbenix:// route. */
@RunWith(RobolectricTestRunner::class)
class JumpProtocolHelperTest {
    /**
     * A getter, so each use reads the application of the current test's sandbox rather than one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from a fresh install pointed at the local shop server.
     */
    @Before
    fun setUp() = TestShop.use()

    private fun openMain(): MainActivity {
        MainActivity.launch(TestShop.host())
        // MainActivity.launch only records an Intent on the host screen; building an activity from
        // that Intent is what creates and resumes the main screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Drains every queued start so that later nextStartedActivity calls see only what jump
        // itself starts.
        while (shadowOf(app).nextStartedActivity != null) Unit // the storage permission request
        return main
    }


    /**
     * One table row per link: the link, the screen class it must open, and the extras it must
     * carry; if a key were repeated, toMap would keep only the last value.
     */
    private fun route(link: String, screen: Class<*>, vararg extras: Pair<String, Any>) = Triple(link, screen, extras.toMap())

    /**
     * jump must return true and also start something; the started Intent is returned, or the test
     * fails naming the link.
     */
    private fun jumpOpens(main: MainActivity, link: String): Intent {
        assertTrue(link, JumpProtocolHelper.jump(main, link))
        // nextStartedActivity removes the Intent from Robolectric's queue, so each route sees only
        // its own start.
        return shadowOf(app).nextStartedActivity ?: throw AssertionError("$link opened nothing")
    }

    @Test
    fun everyLinkOpensItsScreenWithItsParameters() {
        // Logged in first, so no route detours to the login screen.
        TestShop.login()
        val main = openMain()
        val routes = listOf(
            route("http://m.example.com/page.html", WebViewActivity::class.java, "url" to "http://m.example.com/page.html"),
            route("https://m.example.com/melbenix/appAction/goodsDetail?id=g2", GoodsDetailActivity::class.java, "goodsId" to "g2"),
            route("melbenix://messageCenter", MessageCenterActivity::class.java),
            route("melbenix://orderList", OrderListActivity::class.java, "position" to 0),
            route("melbenix://category?id=c3&name=食品保健", SearchResultActivity::class.java, "categoryId" to "c3", "keyword" to "食品保健"),
            route("melbenix://search", SearchActivity::class.java),
            route("melbenix://brandList", BrandListActivity::class.java),
            route("melbenix://brandDetail?id=b1", NationalBrandActivity::class.java, "brandId" to "b1"),
            route("melbenix://nationalHome", NationalPavilionActivity::class.java),
            route("melbenix://nationalDetail?id=n1", NationalHomeActivity::class.java, "id" to "n1"),
            route("melbenix://goodsDetail?id=g1", GoodsDetailActivity::class.java, "goodsId" to "g1"),
            route("melbenix://orderDetail?id=o7", OrderDetailActivity::class.java, "orderId" to "o7"),
            route("melbenix://couponList", CouponListActivity::class.java),
            route("melbenix://postSaleDetail?id=o8", RefundDetailActivity::class.java, "id" to "o8"),
            route("melbenix://scan", ScanActivity::class.java),
            route("melbenix://h5?url=http%3A%2F%2Fm.example.com%2Fa%3Fb%3D1", WebViewActivity::class.java, "url" to "http://m.example.com/a?b=1"),
            route("melbenix://groupShop", GroupShoppingActivity::class.java, "position" to 0),
            route("melbenix://groupDetail?id=gr1", GroupDetailActivity::class.java, "groupId" to "gr1"),
            route("melbenix://searchResult?keyword=奶粉", SearchResultActivity::class.java, "keyword" to "奶粉")
        )
        for ((link, screen, extras) in routes) {
            val intent = jumpOpens(main, link)
            assertEquals(link, screen.name, intent.component?.className)
            // Values are compared with equals, so "position" must be the Int 0; a String "0" would
            // fail.
            for ((key, value) in extras) assertEquals("$link $key", value, intent.extras?.get(key))
        }

        // On the main screen, allCategory and cart switch the pager to items 1 and 2 instead of
        // starting a screen, which the null check below confirms.
        val vp = main.findViewById<ViewPager>(R.id.vp) // on the tabs, these switch the tab
        assertTrue(JumpProtocolHelper.jump(main, "melbenix://allCategory"))
        assertEquals(1, vp.currentItem)
        assertTrue(JumpProtocolHelper.jump(main, "melbenix://cart"))
        assertEquals(2, vp.currentItem)
        assertNull(shadowOf(app).nextStartedActivity)
        val goods = Robolectric.buildActivity(GoodsDetailActivity::class.java, Intent().putExtra("goodsId", "g1")).setup().get()
        // From a screen other than the main one, the same cart link starts CartActivity instead of
        // switching a tab.
        assertTrue(JumpProtocolHelper.jump(goods, "melbenix://cart")) // elsewhere, the cart screen
        assertEquals(CartActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Null, empty, an unknown host and a non-web scheme must each make jump return false.
        for (nothing in listOf(null, "", "melbenix://nowhere", "ftp://m.example.com")) assertFalse(JumpProtocolHelper.jump(main, nothing))
    }

    @Test
    fun cartLinkOpensTheCartScreenOnceEveryScreenHasClosed() {
        TestShop.login()
        MainActivity.launch(TestShop.host())
        // The main screen is created and then taken through pause, stop and destroy, so no main
        // screen remains to switch tabs on.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().pause().stop().destroy()
        while (shadowOf(app).nextStartedActivity != null) Unit
        // With no main screen left, the cart link from an outside host screen must start
        // CartActivity.
        assertTrue(JumpProtocolHelper.jump(TestShop.host(), "melbenix://cart")) // from a screen outside the app's stack
        assertEquals(CartActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun addCartLinkLogsInAddsTheGoodsAndOpensTheCart() {
        // The demo user's server cart is emptied while logged in, and then the login is dropped,
        // so the first addCart link meets a logged-out app.
        TestShop.loginWithEmptyCart().also { com.melbenix.shop.MelbenixApplication.onLogout() } // other tests' cart rows stay out
        val main = openMain()
        fun addsToCart(link: String) {
            assertTrue(JumpProtocolHelper.jump(main, link))
            // Answers arrive on OkHttp threads, so the main looper is idled until the cart screen
            // is queued; the following call then takes it off the queue.
            TestShop.idleUntil("the cart screen") { shadowOf(app).peekNextStartedActivity()?.component?.className == CartActivity::class.java.name }
            shadowOf(app).nextStartedActivity
        }
        // While logged out, jump still returns true, but the first screen started must be the
        // login screen.
        assertTrue(JumpProtocolHelper.jump(main, "melbenix://addCart?productId=g1&specId=s1a&quantity=3"))
        // peek leaves the login Intent queued so that loginOnScreen can take and build it.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).peekNextStartedActivity().component?.className)
        TestShop.loginOnScreen()
        // After the login finishes, the pending add goes on and the cart screen is started.
        TestShop.idleUntil("the cart screen") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(CartActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        addsToCart("melbenix://addCart?productId=g1&specId=s1b&quantity=x") // no number: one
        val cart = NetworkManager.cartApi().getCartDetail().blockingFirst().data!!.products!!
        // The cart is compared as a set of spec and quantity strings, so row order does not
        // matter: s1a with 3 from the first link, and s1b with 1 from the link whose quantity was
        // not a number.
        assertEquals(setOf("s1a" to "3", "s1b" to "1"), cart.map { it.specId to it.quantity }.toSet())
    }

    @Test
    fun joinGroupLinkAsksThenTakesTheSpecToTheGroupOrder() {
        TestShop.login()
        val main = openMain()
        // The link carries the goods id g1 and the group id grp9.
        assertTrue(JumpProtocolHelper.jump(main, "melbenix://joinGroupShop?productId=g1&id=grp9"))
        // The first effect is a confirmation AlertDialog, checked by its title and question texts.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(TestShop.visibleTexts(ask.window!!.decorView).containsAll(listOf("拼团邀请", "你确定要加入这个拼团吗？")))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming loads the spec sheet asynchronously, so the main looper is idled until the
        // SkuBottomSheetDialog is showing.
        TestShop.idleUntil("the spec picker") { (ShadowDialog.getLatestDialog() as? SkuBottomSheetDialog)?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog() as SkuBottomSheetDialog
        // TestShop.tap climbs from the label to the nearest view with a click listener; the
        // productInfo check below shows that this label selects spec s1b.
        TestShop.tap(sheet.window!!.decorView, "3罐装")
        // The first child of ll_button is the button that confirms the chosen spec for the group
        // order.
        sheet.findViewById<ViewGroup>(R.id.ll_button)!!.getChildAt(0).performClick()
        val order = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, order.component?.className)
        // orderType 2 is the group type, the same value TestShop.submitOrder uses for group
        // orders.
        assertEquals(2, order.getIntExtra("orderType", 0))
        assertEquals("grp9", order.getStringExtra("groupId"))
        // productInfo is compared as an exact string, spacing included, so any change in how it is
        // built breaks this check.
        assertEquals("[{\"productId\": \"g1\", \"specId\":\"s1b\", \"quantity\": 1}]", order.getStringExtra("productInfo"))
        assertFalse(sheet.isShowing)
    }
}
