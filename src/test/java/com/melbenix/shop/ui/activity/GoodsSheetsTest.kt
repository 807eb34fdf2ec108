/*
 * Opens the sheets behind the goods page's rows and checks the text they show; one test follows a
 * coupon claim through a login made while logged out. sheetTexts idles the main looper and gathers
 * the visible texts of the latest dialog, so it must run after the click that opens that sheet.
 * The coupon test drives LoginActivity's SMS-code form itself, then waits for the coupon sheet
 * that is still open to show the claim, and confirms it through the coupon API.
 */
package com.melbenix.shop.ui.activity

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.dialog.CouponBottomSheetDialog
import com.melbenix.shop.ui.dialog.NoteBottomSheetDialog
import com.melbenix.shop.ui.dialog.ParameterBottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The goods page's sheets: coupons to claim (login first), parameters, and the tax / delivery / freight notes. */
@RunWith(RobolectricTestRunner::class)
class GoodsSheetsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    private fun sheetTexts(): List<String> {
        // Idling lets the dialog lay out its content before its texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }.window!!.decorView.let { TestShop.visibleTexts(it) }
    }

    @Test
    fun goodsCouponsAreClaimedAfterLoggingIn() {
        val detail = TestShop.goods("g4")
        // Waits until the page's coupon summary has loaded, so the sheet opens with coupons in it.
        TestShop.idleUntil("the coupons") { detail.findViewById<TextView>(R.id.tv_coupon).text.contains("无门槛减5") }
        detail.findViewById<View>(R.id.ll_coupon).performClick()
        // The cast fails if anything other than the coupon sheet was the last dialog shown.
        val sheet = ShadowDialog.getLatestDialog() as CouponBottomSheetDialog
        shadowOf(Looper.getMainLooper()).idle()
        val rows = sheet.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Re-finds the row on each call instead of keeping one view, so the later check reads
        // whichever row is bound then; first() throws if no row has that description.
        fun row() = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_desc)?.text == "无门槛5元" }.findViewById<TextView>(R.id.tv_get)
        assertEquals("立即领取", row().text.toString())

        row().performClick() // logged out: the login screen first, then the claim
        // The claim click while logged out starts the login screen instead of claiming.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // nanoTime's last eight digits, zero-padded, give a new number on each run.
        val mobile = "137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        // Switches the form to login by SMS code before the phone and code are filled in.
        login.findViewById<View>(R.id.tv_by_code).performClick()
        login.findViewById<EditText>(R.id.et_phone).setText(mobile)
        login.findViewById<View>(R.id.tv_get_code).performClick()
        // Waits until the store holds a code for this number before it reads the code.
        TestShop.idleUntil("the code") { TestShop.store.smsCode(mobile, 1) != null }
        login.findViewById<EditText>(R.id.et_code).setText(TestShop.store.smsCode(mobile, 1))
        login.findViewById<CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        // Waits for both the login screen finishing and the app reporting a login.
        TestShop.idleUntil("the login") { login.isFinishing && MelbenixApplication.isLogin() }

        // No second click: the claim goes through on its own after the login, and the row label
        // changes.
        TestShop.idleUntil("the claimed coupon") { row().text.toString() == "已领取" }
        val mine = NetworkManager.couponApi().getCoupons().blockingFirst().data!!.first { it.id == "cp3" }
        // A member state on coupon cp3 shows it now belongs to the user.
        assertTrue(mine.couponMemberState != null)
    }

    @Test
    fun parameterAndNoteSheets() {
        val detail = TestShop.goods("g1")
        detail.findViewById<View>(R.id.ll_parameter).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ParameterBottomSheetDialog)
        assertTrue(sheetTexts().containsAll(listOf("规格", "900g", "产地", "新西兰")))

        // Each note row's id, paired with a text its sheet must contain.
        val notes = mapOf(R.id.ll_taxes to "￥24.39", R.id.ll_delivery to "保税仓发货", R.id.ll_express_price to "满99包邮")
        notes.forEach { (row, text) ->
            detail.findViewById<View>(row).performClick()
            assertTrue(ShadowDialog.getLatestDialog() is NoteBottomSheetDialog)
            // The text list is the failure message, so a mismatch shows what the sheet held.
            assertTrue(sheetTexts().toString(), text in sheetTexts())
        }
    }
}
