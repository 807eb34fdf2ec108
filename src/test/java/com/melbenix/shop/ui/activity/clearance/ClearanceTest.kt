/*
 * Tests the customs declarant screens, each test logged in as a fresh phone number. photo taps one
 * picture side, dismisses the tip that must show first and returns the bytes fed in by the
 * gallery. Saved images can then be compared byte for byte with what the server serves back.
 * picked reads a side's private picture holder by reflection to check its upload flags. Tests
 * cover add, audit, edit and delete, pick mode, a failed upload retried on save, and a front
 * picture replaced while the first upload is held at the server.
 */
package com.melbenix.shop.ui.activity.clearance

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.bean.ClearanceBean
import com.melbenix.shop.bean.PicturePickerBean
import com.melbenix.shop.server.ShopServer
import com.six.baseblock.dialog.LoadingDialog
import org.junit.Assert.assertArrayEquals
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
import java.net.URL

/** Customs declarants: add with both ID photos (each field checked in turn), the audit state, edit a rejected one, delete, pick. */
@RunWith(RobolectricTestRunner::class)
class ClearanceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.loginAs("1350000" + (1000 + System.nanoTime() % 9000))
    }

    /**
     * Reads page 1 only; a missing data or list reads as an empty list.
     */
    private fun server(): List<ClearanceBean> = NetworkManager.clearanceApi().getClearanceList(1).blockingFirst().data?.list.orEmpty()

    /**
     * Only laid-out children are searched, so a deleted or off-screen row reads as null.
     */
    private fun row(rv: RecyclerView, name: String): View? =
        (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == name }

    private fun photo(form: AddClearanceActivity, side: Int): ByteArray {
        form.findViewById<View>(side).performClick()
        // The tip must show before the gallery opens; tapping btn_know dismisses it.
        assertTrue(form.findViewById<View>(R.id.view_tip).isShown)
        form.findViewById<View>(R.id.btn_know).performClick()
        return TestShop.pickFromGallery(form)
    }

    /** The picture [form] holds for a side ("front" or "back"). */
    private fun picked(form: AddClearanceActivity, side: String) =
        AddClearanceActivity::class.java.getDeclaredField("${side}PicturePickerBean").apply { isAccessible = true }.get(form) as PicturePickerBean

    private fun save(form: Activity, toast: String) {
        // Each save stops at the first missing field, and its toast names that field.
        form.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addWithBothPhotosThenEditTheRejectedOneAndDelete() {
        ClearanceListActivity.start(TestShop.host())
        val ctl = Robolectric.buildActivity(ClearanceListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        val rv = ctl.get().findViewById<RecyclerView>(R.id.rv)
        ctl.get().findViewById<View>(R.id.tv_topbar_right).performClick()

        val form = TestShop.open(AddClearanceActivity::class.java)
        save(form, "请填写您的姓名")
        form.findViewById<TextView>(R.id.et_name).text = "赵六"
        save(form, "请填写正确的身份证号码")
        // A 14-digit number passes the form and is saved; the audit later rejects it, as the
        // status line shows.
        form.findViewById<TextView>(R.id.et_num).text = "11010119900101"
        save(form, "请上传身份证人像面")
        val front = photo(form, R.id.iv_front)
        save(form, "请上传身份证国徽面")
        val back = photo(form, R.id.iv_back)
        form.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the declarant saved") { form.isFinishing }
        val saved = server().first { it.realName == "赵六" }
        // The saved image path is relative, so it is joined to the base URL and the download is
        // compared with the picked bytes.
        assertArrayEquals(front, URL(NetworkManager.getBaseUrl() + saved.idFrontImg).readBytes())
        assertArrayEquals(back, URL(NetworkManager.getBaseUrl() + saved.idBackImg).readBytes())

        // Cycling the list makes it reload and show the audit result.
        ctl.pause().stop().restart().start().resume()
        TestShop.idleUntil("the list reloaded") { row(rv, "赵六") != null }
        assertEquals("审核未通过：身份证号码有误", row(rv, "赵六")!!.findViewById<TextView>(R.id.tv_status).text.toString())
        row(rv, "赵六")!!.findViewById<View>(R.id.tv_edit).performClick()
        val edit = TestShop.open(AddClearanceActivity::class.java)
        TestShop.idleUntil("the declarant loaded") { edit.findViewById<TextView>(R.id.et_num).text.toString() == "11010119900101" }
        // Only the number changes; the 18-digit value is the one the audit then accepts.
        edit.findViewById<TextView>(R.id.et_num).text = "110101199001011234"
        edit.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the edit saved") { edit.isFinishing }
        server().first { it.id == saved.id }.run {
            // The edit keeps both uploaded images; auditState reads "2" afterwards.
            assertEquals(listOf("2", saved.idFrontImg, saved.idBackImg), listOf(auditState, idFrontImg, idBackImg))
        }

        ctl.pause().stop().restart().start().resume()
        TestShop.idleUntil("the approved row") { row(rv, "赵六")?.findViewById<TextView>(R.id.tv_status)?.text == "审核通过" }
        // An approved declarant can no longer be edited, only deleted.
        assertFalse(row(rv, "赵六")!!.findViewById<View>(R.id.tv_edit).isShown)
        row(rv, "赵六")!!.findViewById<View>(R.id.tv_delete).performClick()
        TestShop.idleUntil("the row deleted") { row(rv, "赵六") == null }
        assertTrue(server().none { it.id == saved.id })
    }

    @Test
    fun pickModeReturnsTheTappedDeclarant() {
        // Seeded through the API with relative image paths, so no upload is involved.
        NetworkManager.clearanceApi().addClearance("钱七", "110101199001015678", "upload/a.png", "upload/b.png").blockingFirst()
        val id = server().first { it.realName == "钱七" }.id
        // Starting for a result with request code 202 opens the list in pick mode.
        ClearanceListActivity.startForResult(TestShop.host(), 202, null)
        val pick = TestShop.open(ClearanceListActivity::class.java)
        val rv = pick.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the declarants") { row(rv, "钱七") != null }
        assertFalse(row(rv, "钱七")!!.findViewById<View>(R.id.tv_delete).isShown)
        row(rv, "钱七")!!.performClick()
        assertTrue(pick.isFinishing)
        val picked = ClearanceListActivity.parseResult(shadowOf(pick).resultIntent)!!
        assertEquals(listOf(id, "钱七", "110101199001015678"), listOf(picked.id, picked.realName, picked.idCardNum))
    }

    @Test
    fun anUploadFailingAtSaveEndsTheWaitAndSaveRetriesIt() {
        AddClearanceActivity.start(TestShop.host())
        val form = TestShop.open(AddClearanceActivity::class.java)
        form.findViewById<TextView>(R.id.et_name).text = "孙八"
        form.findViewById<TextView>(R.id.et_num).text = "110101199001019999"
        System.setProperty("shop.baseUrl", "http://127.0.0.1:1/") // offline
        // Both photos are picked while offline, and the pair of their bytes is kept for the checks
        // after saving.
        val (front, back) = try {
            (photo(form, R.id.iv_front) to photo(form, R.id.iv_back)).also {
                form.findViewById<View>(R.id.btn_save).performClick()
                val wait = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().last()
                // The wait ends only when the dialog has closed and neither side is still
                // uploading, so the retry below starts from settled state.
                TestShop.idleUntil("the wait given up") { !wait.isShowing && listOf("front", "back").none { picked(form, it).isUploading } }
            }
        } finally {
            System.setProperty("shop.baseUrl", TestShop.baseUrl)
        }
        // With the base URL restored, save uploads the failed pictures again before saving.
        form.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the declarant saved") { form.isFinishing }
        val saved = server().first { it.realName == "孙八" }
        assertArrayEquals(front, URL(NetworkManager.getBaseUrl() + saved.idFrontImg).readBytes())
        assertArrayEquals(back, URL(NetworkManager.getBaseUrl() + saved.idBackImg).readBytes())
    }

    @Test
    fun aFrontPictureReplacedWhileItUploadsIsNotTheOneSaved() {
        AddClearanceActivity.start(TestShop.host())
        val form = TestShop.open(AddClearanceActivity::class.java)
        form.findViewById<TextView>(R.id.et_name).text = "周九"
        form.findViewById<TextView>(R.id.et_num).text = "110101199001017777"
        photo(form, R.id.iv_back)
        // The back side is uploaded first, so only the front is in flight during the held section.
        TestShop.idleUntil("the back uploaded") { picked(form, "back").isUploadingSuccess }
        // While this block holds the store's monitor, the server thread serving the first front
        // upload waits on it.
        val (first, front) = synchronized(TestShop.store) { // the server holds the first front picture's upload
            photo(form, R.id.iv_front)
            TestShop.idleUntil("the first front at the server") {
                // The held upload is detected as any BLOCKED thread with a ShopServer frame on its
                // stack.
                Thread.getAllStackTraces().any { (t, frames) -> t.state == Thread.State.BLOCKED && frames.any { it.className == ShopServer::class.java.name } }
            }
            System.setProperty("shop.baseUrl", "http://127.0.0.1:1/") // offline: the second one's upload fails
            // picked is read before the second photo, so first keeps the holder of the held upload
            // while front gets the replacing picture's bytes.
            try {
                (picked(form, "front") to photo(form, R.id.iv_front)).also { TestShop.idleUntil("the second failed") { !picked(form, "front").isUploading } }
            } finally {
                System.setProperty("shop.baseUrl", TestShop.baseUrl)
            }
        }
        // Leaving the synchronized block frees the server, so the first upload can now finish.
        TestShop.idleUntil("the first front uploaded") { !first.isUploading }
        form.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the declarant saved") { form.isFinishing }
        // The saved front matches the second picture, even though its upload failed and the first
        // one succeeded.
        assertArrayEquals(front, URL(NetworkManager.getBaseUrl() + server().first { it.realName == "周九" }.idFrontImg).readBytes())
    }
}
