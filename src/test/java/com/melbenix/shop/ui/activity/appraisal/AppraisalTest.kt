/*
 * Tests writing a review on a received order and reading it back, plus the ways the review screen
 * adds pictures. receivedOrder builds the precondition. It zeroes the store's private ship delay
 * by reflection, makes a paid order, confirms receipt and puts the delay back in finally.
 * writeScreen opens the review screen on such an order, addPicture taps the add-picture footer and
 * returns the latest dialog, and submit taps the top bar's right button. Further tests cancel the
 * gallery, deny the camera, pass one picture twice in one result, and make an upload fail by
 * pointing the base URL at an unreachable local port.
 */
package com.melbenix.shop.ui.activity.appraisal

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.AddAppraisalAdapter
import com.melbenix.shop.bean.AppraisalBean
import com.melbenix.shop.server.Store
import com.melbenix.shop.view.RatingBar
import com.melbenix.shop.view.TopBar
import com.six.baseblock.dialog.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Reviews: write one with stars, text and a picture on a received order; the goods' reviews (all / with pictures); the viewer. */
@RunWith(RobolectricTestRunner::class)
class AppraisalTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
    }

    /** A paid order of [spec] the user has received (the store ships at once while it is made). */
    private fun receivedOrder(spec: String): String {
        // The field is private, so it is made accessible; the old value is kept so finally
        // restores it for later tests even if an assertion fails.
        val shipAfter = Store::class.java.getDeclaredField("shipAfterMs").apply { isAccessible = true }
        val before = shipAfter.getLong(TestShop.store)
        shipAfter.setLong(TestShop.store, 0L)
        try {
            val id = TestShop.paidOrder(spec to 1)
            // With the delay at 0 the order must already report state 3 before receipt is
            // confirmed.
            assertEquals(3, NetworkManager.orderApi().getOrderDetail(id).blockingFirst().data!!.orderState)
            NetworkManager.orderApi().confirmReceipt(id).blockingFirst()
            return id
        } finally {
            shipAfter.setLong(TestShop.store, before)
        }
    }

    /**
     * hasImg null asks for every review of the goods; the tests pass an empty string for the
     * with-pictures filter.
     */
    private fun reviews(goodsId: String, hasImg: String?): List<AppraisalBean> =
        NetworkManager.appraisalApi().appraisalList(goodsId, hasImg, 1).blockingFirst().data?.comments?.list.orEmpty()

    @Test
    fun writeAReviewThenReadItInTheGoodsReviewsAndTheViewer() {
        val id = receivedOrder("s11a")
        // The nanoTime suffix makes the text unique, so first and single find this run's review
        // among earlier ones.
        val text = "碗很结实 ${System.nanoTime()}"
        AddAppraisalActivity.start(TestShop.host(), id)
        val write = TestShop.open(AddAppraisalActivity::class.java)
        val rv = write.findViewById<RecyclerView>(R.id.rv)
        // The order holds one goods line, so exactly one row is expected.
        TestShop.idleUntil("the goods to review") { rv.childCount == 1 }
        val row = rv.getChildAt(0)
        val stars = row.findViewById<RatingBar>(R.id.rating)
        // x lies 3.5 star widths into the padded area; e.g. 200 px of content after 10 px left
        // padding gives 10 + 40 × 3.5 = 150, halfway into the fourth star, which the bar reports
        // as 4.
        val x = stars.paddingLeft + (stars.width - stars.paddingLeft - stars.paddingRight) / 5f * 3.5f
        // A single ACTION_DOWN is enough for the bar to set its mark; no move or up event follows.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, stars.height / 2f, 0))
        assertEquals(4f, stars.getStarMark())
        row.findViewById<TextView>(R.id.et_appraisal).text = text

        val pictures = row.findViewById<RecyclerView>(R.id.rv_picture)
        ((pictures.getChildAt(pictures.childCount - 1) as ViewGroup).getChildAt(0)).performClick() // the add-picture footer
        // The gallery request is answered with a picture, as the review later shows one image URL.
        TestShop.pickFromGallery(write)
        write.findViewById<TopBar>(R.id.default_top_bar).findViewById<View>(R.id.tv_topbar_right).performClick()
        TestShop.idleUntil("the review sent") { write.isFinishing }
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast())
        // Once reviewed, the order reports state 5.
        assertEquals(5, NetworkManager.orderApi().getOrderDetail(id).blockingFirst().data!!.orderState)
        val mine = reviews("g11", null).first { it.content == text }
        assertEquals(4, mine.score?.toInt())
        assertEquals(1, mine.listImageUrls()?.size)

        GoodsAppraisalActivity.start(TestShop.host(), "g11")
        val list = TestShop.open(GoodsAppraisalActivity::class.java)
        // The expected counts come from the server at this moment, so they include reviews left on
        // g11 by earlier runs.
        val all = reviews("g11", null).size
        val withPictures = reviews("g11", "").size
        TestShop.idleUntil("the counts") { list.findViewById<TextView>(R.id.tv_all).text == "全部($all)" }
        assertEquals("有图($withPictures)", list.findViewById<TextView>(R.id.tv_pic).text.toString())
        list.findViewById<View>(R.id.tv_pic).performClick()
        val shown = list.findViewById<RecyclerView>(R.id.rv)
        // Only children holding tv_content count as review rows; any other child of the list is
        // skipped.
        fun rows() = (0 until shown.childCount).map { shown.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_content) != null }
        TestShop.idleUntil("the reviews with pictures") { rows().any { TestShop.visibleTexts(it).contains(text) } }
        // In the with-pictures tab every shown row shows its picture grid.
        assertTrue(rows().all { it.findViewById<View>(R.id.rv_list).isShown })
        val grid = rows().first { TestShop.visibleTexts(it).contains(text) }.findViewById<RecyclerView>(R.id.rv_list)
        grid.getChildAt(0).performClick()

        val viewer = TestShop.open(AppraisalDetailActivity::class.java)
        assertEquals(text, viewer.findViewById<TextView>(R.id.tv_evaluation).text.toString())
        // The viewer's top bar shows the position as 1/1, the first of one picture.
        assertTrue(TestShop.visibleTexts(viewer.findViewById(R.id.default_top_bar)).contains("1/1"))
    }

    /** The review screen of a received order of s11a, its row shown. */
    private fun writeScreen(): AddAppraisalActivity {
        AddAppraisalActivity.start(TestShop.host(), receivedOrder("s11a"))
        val write = TestShop.open(AddAppraisalActivity::class.java)
        TestShop.idleUntil("the goods to review") { write.findViewById<RecyclerView>(R.id.rv).childCount == 1 }
        return write
    }

    /** Taps the row's add-picture footer; the picture menu it opened, or the last one when it opened none. */
    private fun addPicture(write: Activity): android.app.Dialog {
        // Waiting for the row lets addPicture be called again after a result has been handled.
        TestShop.idleUntil("the row laid out") { write.findViewById<RecyclerView>(R.id.rv).childCount == 1 }
        // The last child of the picture grid is the add-picture footer, and its first child takes
        // the click.
        val pictures = write.findViewById<RecyclerView>(R.id.rv).getChildAt(0).findViewById<RecyclerView>(R.id.rv_picture)
        ((pictures.getChildAt(pictures.childCount - 1) as ViewGroup).getChildAt(0)).performClick()
        // Idling lets the menu dialog show before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        // If the tap opened no dialog this returns the previous one, which the callers'
        // assertNotSame then catches.
        return ShadowDialog.getLatestDialog()
    }

    private fun submit(write: Activity) = write.findViewById<TopBar>(R.id.default_top_bar).findViewById<View>(R.id.tv_topbar_right).performClick()

    @Test
    fun backingOutOfTheGalleryLeavesAddPictureWorking() {
        val write = writeScreen()
        val menu = addPicture(write)
        TestShop.tap(menu.window!!.decorView, "从手机相册上传")
        // The cancelled result goes back to the intent the gallery tap started.
        shadowOf(write).receiveResult(shadowOf(write).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A new menu means the footer still responds after the gallery was backed out of.
        assertNotSame(menu, addPicture(write))
    }

    @Test
    fun denyingTheCameraLeavesAddPictureWorking() {
        val write = writeScreen()
        val menu = addPicture(write)
        TestShop.tap(menu.window!!.decorView, "拍照")
        // Only the camera permission is requested, and the answer is given by hand on the next
        // line.
        assertEquals(Manifest.permission.CAMERA, shadowOf(write).lastRequestedPermission.requestedPermissions.single())
        write.onRequestPermissionsResult(AddAppraisalActivity.CAMERA_REQUEST_PERMISSION_CODE, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNotSame(menu, addPicture(write))
    }

    @Test
    fun onePictureGivenAsDataAndInClipDataIsAddedOnce() {
        val write = writeScreen()
        TestShop.tap(addPicture(write).window!!.decorView, "从手机相册上传")
        // nanoTime keeps the URI unique between runs.
        val uri = Uri.parse("content://media/external/images/media/${System.nanoTime()}")
        // An 8×8 PNG gives the resolver real image bytes to return.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Reads of the URI through the activity's content resolver get the PNG bytes.
        shadowOf(write.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        shadowOf(write).receiveResult(shadowOf(write).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(uri).apply { clipData = ClipData.newRawUri("", uri) }) // as many pickers answer a single choice
        // data[0] is the only goods row; the URI given both as data and in ClipData must count
        // once.
        assertEquals(1, (write.findViewById<RecyclerView>(R.id.rv).adapter as AddAppraisalAdapter).data[0].pictures.size)
    }

    @Test
    fun anUploadFailingAtSubmitEndsTheWaitAndSubmitRetriesIt() {
        val write = writeScreen()
        val text = "盒子压坏了 ${System.nanoTime()}"
        write.findViewById<RecyclerView>(R.id.rv).getChildAt(0).findViewById<TextView>(R.id.et_appraisal).text = text
        System.setProperty("shop.baseUrl", "http://127.0.0.1:1/") // offline
        try {
            addPicture(write)
            TestShop.pickFromGallery(write)
            submit(write)
            // The last loading dialog shown is the one submit opened; the test waits for it to
            // close after the upload fails.
            val wait = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().last()
            TestShop.idleUntil("the wait given up") { !wait.isShowing }
        } finally {
            // Restored in finally so later tests use the real server even if the wait times out.
            System.setProperty("shop.baseUrl", TestShop.baseUrl)
        }
        // With the base URL back, a second submit retries the failed upload, and the saved review
        // carries exactly one picture.
        submit(write)
        TestShop.idleUntil("the review sent") { write.isFinishing }
        assertEquals(1, reviews("g11", null).single { it.content == text }.listImageUrls()?.size)
    }
}
