/*
 * Robolectric tests drive the coupon centre and the my-coupons screen against the test shop that
 * TestShop.use sets up. Each test starts logged in under a fresh mobile number. Screens are
 * launched through their start helpers on TestShop.host and opened. Each click waits behind
 * TestShop.idleUntil, because rows and labels only appear after network calls finish. The card
 * helper finds a laid-out coupon row by its description text. The mine helper reads the user's
 * coupon ids back through the coupon API, so every UI action is also checked against server state.
 */
package com.melbenix.shop.ui.activity.coupon

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.google.android.material.tabs.TabLayout
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.ui.activity.login.LoginActivity
import android.widget.CheckBox
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.MyCouponActivity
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

/** The coupon centre (claim) and my coupons (tabs with counts, paging, redeem a code, use → home). */
@RunWith(RobolectricTestRunner::class)
class CouponTest {
    /**
     * A getter, so every access returns the application of the current test's Robolectric
     * environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        // The suffix is 1000 plus nanoTime mod 9000, which gives four digits for a non-negative
        // nanoTime. For example, a remainder of 5123 gives 13600006123.
        TestShop.loginAs("1360000" + (1000 + System.nanoTime() % 9000))
    }

    /**
     * Scans only the children the RecyclerView has laid out, so a coupon scrolled off screen reads
     * as null. It returns the first row whose tv_desc text equals name.
     */
    private fun card(rv: RecyclerView, name: String): View? =
        (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_desc)?.text == name }

    /**
     * Blocks on the first emission for page 1 of the user's coupons in the given state. A missing
     * data or list becomes an empty list of ids.
     */
    private fun mine(state: Int) = NetworkManager.couponApi().listCoupon(state, 1).blockingFirst().data?.list.orEmpty().map { it.id }

    @Test
    fun couponCentreClaimsACoupon() {
        CouponListActivity.start(TestShop.host())
        val centre = TestShop.open(CouponListActivity::class.java)
        val rv = centre.findViewById<RecyclerView>(R.id.rv)
        // Reading the card before the list has loaded would hit the !! below on null.
        TestShop.idleUntil("the coupons") { card(rv, "满100减10") != null }
        val get = card(rv, "满100减10")!!.findViewById<TextView>(R.id.tv_get)
        assertEquals("立即领取", get.text.toString())
        get.performClick()
        // The label switching to its claimed text marks the end of the claim round trip. The toast
        // and the disabled button are only checked after it.
        TestShop.idleUntil("the claim") { card(rv, "满100减10")?.findViewById<TextView>(R.id.tv_get)?.text == "已领取" }
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
        assertFalse(card(rv, "满100减10")!!.findViewById<View>(R.id.tv_get).isEnabled)
        // State 1 is the list the claimed coupon shows up in, so the claim reached the server and
        // not just the screen.
        assertEquals(listOf("cp1"), mine(1))
    }

    @Test
    fun claimingLoggedOutLogsInFirstThenClaims() {
        // Undoes setUp's login so that the claim click has to pass through the login screen.
        MelbenixApplication.onLogout()
        CouponListActivity.start(TestShop.host())
        val centre = TestShop.open(CouponListActivity::class.java)
        val rv = centre.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the coupons") { card(rv, "无门槛5元") != null }
        card(rv, "无门槛5元")!!.findViewById<View>(R.id.tv_get).performClick()
        // The claim tap is expected to have launched LoginActivity, which TestShop.open picks up.
        val login = TestShop.open(LoginActivity::class.java)
        val mobile = "1340000" + (1000 + System.nanoTime() % 9000)
        // Switches to login by SMS code, so the code can be read from the test store instead of
        // typing a password.
        login.findViewById<View>(R.id.tv_by_code).performClick()
        login.findViewById<TextView>(R.id.et_phone).text = mobile
        login.findViewById<View>(R.id.tv_get_code).performClick()
        // Waits until the store holds a code sent to this mobile, then types that same code.
        TestShop.idleUntil("the code") { TestShop.store.smsCode(mobile, 1) != null }
        login.findViewById<TextView>(R.id.et_code).text = TestShop.store.smsCode(mobile, 1)
        // The protocol checkbox is ticked before login is pressed.
        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        // The card is never tapped again, so the claimed label here shows the pending claim
        // finished by itself after login.
        TestShop.idleUntil("the claim after the login") { card(rv, "无门槛5元")?.findViewById<TextView>(R.id.tv_get)?.text == "已领取" }
        assertEquals(listOf("cp3"), mine(1))
    }

    @Test
    fun myCouponsRedeemACodeAndUseGoesHome() {
        // Claiming cp3 before the screen opens makes the expected first tab count 1 and the others
        // 0.
        NetworkManager.couponApi().receiveCoupon("cp3").blockingFirst()
        MyCouponActivity.start(TestShop.host())
        val my = TestShop.open(MyCouponActivity::class.java)
        val tabs = my.findViewById<TabLayout>(R.id.tab_layout)
        // A local function that re-reads the tab titles on each call, so the wait sees them
        // update.
        fun titles() = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        TestShop.idleUntil("the tab counts") { titles() == listOf("未使用(1)", "已使用(0)", "已失效(0)") }

        // The top bar's right action opens the redeem dialog.
        my.findViewById<View>(R.id.tv_topbar_right).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // An empty code is refused with a prompt toast. It is asserted straight away, with no
        // wait.
        dialog.findViewById<View>(R.id.redeem).performClick()
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<TextView>(R.id.et).text = "NO-SUCH-CODE"
        dialog.findViewById<View>(R.id.redeem).performClick()
        // An unknown code is refused with its own toast, and the dialog stays open for another
        // try.
        TestShop.idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "兑换码无效或已使用" }
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.et).text = "COUPON-2026"
        dialog.findViewById<View>(R.id.redeem).performClick()
        // A valid code adds a second unused coupon, so the first tab title goes from a count of 1
        // to 2 and the dialog closes.
        TestShop.idleUntil("the redeemed coupon") { titles()[0] == "未使用(2)" }
        assertFalse(dialog.isShowing)
        assertEquals(setOf("cp2", "cp3"), mine(1).toSet())

        // Takes the pager's child 0 as the unused tab's list.
        val unused = my.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).getChildAt(0) as RecyclerView
        TestShop.idleUntil("the new card") { card(unused, "满200减30") != null }
        // On this screen the same tv_get button uses the coupon, which starts MainActivity.
        card(unused, "满200减30")!!.findViewById<View>(R.id.tv_get).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun myCouponsLoadTheNextPageAtTheirEnd() = TestShop.withCopies("couponTpl", "cp1", 31) { ids ->
        TestShop.newUser()
        // Each receive blocks, so all 31 are held before the screen asks for its first page.
        ids.forEach { NetworkManager.couponApi().receiveCoupon(it).blockingFirst() }
        MyCouponActivity.start(TestShop.host())
        val unused = TestShop.open(MyCouponActivity::class.java).findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).getChildAt(0) as RecyclerView
        // Counts the adapter's loaded data rather than the laid-out children, so rows off screen
        // still count.
        val rows = { (unused.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size }
        TestShop.idleUntil("the first page") { rows() == 30 }
        // Scrolling to the last loaded row triggers the next page. The count going from 30 to 31
        // shows exactly one more row arrived.
        unused.scrollToPosition(unused.adapter!!.itemCount - 1)
        TestShop.idleUntil("the second page") { rows() == 31 }
    }
}
