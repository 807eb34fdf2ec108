/*
 * Drives the after-sale screens against the test store: choosing goods and quantities, the refund
 * form with reason, text and pictures, the refund detail with edit and revoke, the refund list,
 * and the return parcel with its courier. The store's shipAfterMs field is set through reflection:
 * an hour in setUp, zero for a while in the courier test, and back to a minute in tearDown.
 * Helpers find rows by visible text and open the picture menu through the picture list's footer.
 * editForm() sets up a refund made through the API and opens it for editing, and the last three
 * tests use it for pictures given twice, an upload that fails and a form that is recreated.
 */
package com.melbenix.shop.ui.activity.refund

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.PicturePickerAdapter
import com.melbenix.shop.bean.OrderDetailBean
import com.melbenix.shop.server.Store
import com.six.baseblock.dialog.LoadingDialog
import org.junit.After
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** After-sale: choose goods and quantities, submit with reason, text and a picture, detail, edit, list, revoke, return courier. */
@RunWith(RobolectricTestRunner::class)
class RefundTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /** How long the store waits before it ships a paid order or moves a refund on (its own clock, set per test). */
    private val shipAfter = Store::class.java.getDeclaredField("shipAfterMs").apply { isAccessible = true }

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
        // An hour is longer than any test runs, so orders paid here are not shipped and refunds
        // don't move on by themselves.
        shipAfter.setLong(TestShop.store, 3_600_000L)
    }

    /**
     * Puts the store's delay back to a minute after each test, whatever value the test left in it.
     */
    @After
    fun tearDown() = shipAfter.setLong(TestShop.store, 60_000L)

    /**
     * Fails on the call when the server returns no detail for the id.
     */
    private fun detail(id: String): OrderDetailBean = NetworkManager.orderApi().getOrderDetail(id).blockingFirst().data!!

    /**
     * Only the children laid out now; rows scrolled off screen are not among them.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    /**
     * The first row whose visible text contains [text]; throws NoSuchElementException when no row
     * does.
     */
    private fun rowOf(rv: RecyclerView, text: String) = rows(rv).first { TestShop.visibleTexts(it).any { t -> t.contains(text) } }

    private fun openPictureMenu(screen: Activity) {
        // The footer is the last child, and the click goes to its first child, not to the holder.
        val rv = screen.findViewById<RecyclerView>(R.id.rv_pic)
        ((rows(rv).last() as ViewGroup).getChildAt(0)).performClick() // the add-picture footer in its holder
        // Idling shows the menu dialog before one of its items is tapped.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun addPicture(screen: Activity) {
        openPictureMenu(screen)
        TestShop.pickFromGallery(screen)
    }

    /**
     * The adapter's list is what the form uploads, so its size counts the pictures added.
     */
    private fun pictures(screen: Activity) = (screen.findViewById<RecyclerView>(R.id.rv_pic).adapter as PicturePickerAdapter).data

    /** The form of a paid order's refund asked for through the API, opened to edit it and loaded; the order's id and the form. */
    private fun editForm(): Pair<String, org.robolectric.android.controller.ActivityController<SubmitRefundActivity>> {
        // One line of s8a, refunded through the API with text 不想要了 and an empty image list.
        val id = TestShop.paidOrder("s8a" to 1)
        NetworkManager.refundApi().submitRefund(id, """[{"productId":"g8","specId":"s8a","quantity":1}]""", 1, "不想要了", "[]").blockingFirst()
        SubmitRefundActivity.start(TestShop.host(), id)
        val form = Robolectric.buildActivity(SubmitRefundActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        // The saved text showing in et_content is what tells a loaded form from an empty one.
        TestShop.idleUntil("the refund loaded") { form.get().findViewById<TextView>(R.id.et_content).text.toString() == "不想要了" }
        return id to form
    }

    /**
     * An 8 by 8 PNG, made fresh on each call so every stream supplier hands out a whole image.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun submitWithReasonTextAndPictureThenDetailEditListAndRevoke() {
        // Two lines, one of quantity 2, so both the check boxes and the plus button have work to
        // do.
        val id = TestShop.paidOrder("s9a" to 2, "s4a" to 1)
        SelectRefundGoodsActivity.start(TestShop.host(), id)
        val select = TestShop.open(SelectRefundGoodsActivity::class.java)
        val goods = select.findViewById<RecyclerView>(R.id.rv)
        // Both ordered lines are listed as refundable.
        TestShop.idleUntil("the refundable goods") { goods.childCount == 2 }
        select.findViewById<View>(R.id.btn_submit).performClick()
        // Submitting with nothing checked is refused with a toast.
        assertEquals("请选择要退款的商品", ShadowToast.getTextOfLatestToast())
        rowOf(goods, "有机米粉").findViewById<View>(R.id.iv_check).performClick()
        // Plus after the check raises this line to 2, the x2 asserted on the form.
        rowOf(goods, "有机米粉").findViewById<View>(R.id.iv_plus).performClick()
        rowOf(goods, "深海鱼油").findViewById<View>(R.id.iv_check).performClick()
        select.findViewById<View>(R.id.btn_submit).performClick()

        val form = TestShop.open(SubmitRefundActivity::class.java)
        val formGoods = form.findViewById<RecyclerView>(R.id.rv)
        assertEquals("x2", rowOf(formGoods, "有机米粉").findViewById<TextView>(R.id.tv_num).text.toString())
        assertEquals("x1", rowOf(formGoods, "深海鱼油").findViewById<TextView>(R.id.tv_num).text.toString())
        // Waits for the price, so the submit below is refused only for the missing reason.
        TestShop.idleUntil("the refund price") { form.findViewById<TextView>(R.id.tv_refund_money).text.isNotEmpty() }
        form.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals("请选择退货原因", ShadowToast.getTextOfLatestToast())
        form.findViewById<View>(R.id.tv_reason).performClick()
        // The reasons load into the dialog before one can be tapped.
        val reasons = ShadowDialog.getLatestDialog().window!!.decorView
        TestShop.idleUntil("the reasons") { TestShop.visibleTexts(reasons).contains("商品损坏") }
        TestShop.tap(reasons, "商品损坏")
        form.findViewById<TextView>(R.id.et_content).text = "外盒破损"
        addPicture(form)
        form.findViewById<View>(R.id.btn_submit).performClick()
        TestShop.idleUntil("the refund submitted") { form.isFinishing }
        detail(id).run {
            // Choosing 商品损坏 saves refundReason 3, along with the typed text and the one picture.
            assertEquals(listOf(3, "外盒破损", 1), listOf(refundReason, refundDesc, images?.size))
            // A line with a null quantity falls back to orderQuantity; both lines are refunded in
            // full.
            assertEquals(mapOf("s9a" to 2, "s4a" to 1), refundProducts!!.associate { it.specId to (it.quantity ?: it.orderQuantity)!!.toInt() })
        }

        val refund = TestShop.open(RefundDetailActivity::class.java)
        // A new refund reads 退款审核中, with the return courier section hidden.
        TestShop.idleUntil("the refund detail") { refund.findViewById<TextView>(R.id.tv_refund_status).text == "退款审核中" }
        assertEquals("商品损坏", refund.findViewById<TextView>(R.id.tv_reason).text.toString())
        assertFalse(refund.findViewById<View>(R.id.ll_express).isShown)
        refund.findViewById<View>(R.id.btn_edit).performClick()
        val edit = TestShop.open(SubmitRefundActivity::class.java)
        TestShop.idleUntil("the refund loaded") { edit.findViewById<TextView>(R.id.et_content).text.toString() == "外盒破损" }
        edit.findViewById<TextView>(R.id.et_content).text = "外盒破损，内袋漏气"
        edit.findViewById<View>(R.id.btn_submit).performClick()
        TestShop.idleUntil("the refund edited") { edit.isFinishing }
        // The edit changed only the text; the picture from the first submit is still the only one.
        assertEquals(listOf("外盒破损，内袋漏气", 1), detail(id).run { listOf(refundDesc, images?.size) })
        TestShop.open(RefundDetailActivity::class.java)

        RefundListActivity.start(TestShop.host())
        val list = TestShop.open(RefundListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv)
        val code = detail(id).orderCode!!
        // The list loads asynchronously, so the test waits for a row showing this order's code.
        TestShop.idleUntil("the refund in the list") { rows(rv).any { TestShop.visibleTexts(it).contains(code) } }
        rowOf(rv, code).findViewById<View>(R.id.tv_detail).performClick()
        val again = TestShop.open(RefundDetailActivity::class.java)
        TestShop.idleUntil("the detail") { again.findViewById<View>(R.id.btn_revoke).isShown }
        again.findViewById<View>(R.id.btn_revoke).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestShop.idleUntil("the revoke") { again.findViewById<TextView>(R.id.tv_refund_status).text == "退款取消" }
        // A revoked refund has postSaleState 5, and its revoke button is gone.
        assertEquals(5, detail(id).postSaleState)
        assertFalse(again.findViewById<View>(R.id.btn_revoke).isShown)
    }

    @Test
    fun theReturnParcelGoesBackWithTheCourierPicked() {
        shipAfter.setLong(TestShop.store, 0L) // shipped at once, and the refund is approved at once
        val id = TestShop.paidOrder("s8a" to 1)
        // With no delay the paid order is already shipped, at orderState 3.
        assertEquals(3, detail(id).orderState)
        NetworkManager.refundApi().submitRefund(id, """[{"productId":"g8","specId":"s8a","quantity":1}]""", 1, "不想要了", "[]").blockingFirst()
        RefundDetailActivity.start(TestShop.host(), id)
        val refund = TestShop.open(RefundDetailActivity::class.java)
        // The courier section shows once the store approves the refund.
        TestShop.idleUntil("waiting for the parcel") { refund.findViewById<View>(R.id.ll_express).isShown }
        // Back to an hour, so the refund stays waiting for the parcel while the form is filled in.
        shipAfter.setLong(TestShop.store, 3_600_000L)
        refund.findViewById<View>(R.id.btn_shipped).performClick()
        // Sending without a courier is refused first.
        assertEquals("请先选择物流公司", ShadowToast.getTextOfLatestToast())

        refund.findViewById<View>(R.id.tv_express_company).performClick()
        // The courier picker is started for a result; the test builds it by hand from that intent.
        val pick = shadowOf(refund).nextStartedActivityForResult
        val couriers = Robolectric.buildActivity(SelectExpressActivity::class.java, pick.intent).setup().visible().get()
        val rv = couriers.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the couriers") { rv.childCount > 0 }
        val name = rv.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString()
        rv.getChildAt(0).performClick()
        // The top bar's right button confirms the chosen courier and closes the picker.
        couriers.findViewById<View>(R.id.tv_topbar_right).performClick()
        assertTrue(couriers.isFinishing)
        // Hands the picker's result back to the detail screen the way the system would.
        shadowOf(refund).receiveResult(pick.intent, shadowOf(couriers).resultCode, shadowOf(couriers).resultIntent)
        assertEquals(name, refund.findViewById<TextView>(R.id.tv_express_company).text.toString())

        refund.findViewById<View>(R.id.btn_shipped).performClick()
        // Next, the tracking number is required.
        assertEquals("请填写物流单号", ShadowToast.getTextOfLatestToast())
        refund.findViewById<TextView>(R.id.et_express_num).text = "SF1234567890"
        refund.findViewById<View>(R.id.btn_shipped).performClick()
        // Sending the parcel moves the refund to 退款中, and the server's postSaleState to 3.
        TestShop.idleUntil("the parcel sent") { refund.findViewById<TextView>(R.id.tv_refund_status).text == "退款中" }
        assertEquals(3, detail(id).postSaleState)
        assertFalse(refund.findViewById<View>(R.id.ll_express).isShown)
    }

    @Test
    fun onePictureGivenAsDataAndInClipDataIsAddedOnce() {
        val form = editForm().second.get()
        openPictureMenu(form)
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, "从手机相册上传")
        // A URI unique to this run, so no supplier registered by another test answers for it.
        val uri = Uri.parse("content://media/external/images/media/${System.nanoTime()}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png()) }
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(uri).apply { clipData = ClipData.newRawUri("", uri) }) // as many pickers answer a single choice
        // The same URI in both data and clip data is counted once.
        assertEquals(1, pictures(form).size)
    }

    @Test
    fun anUploadFailingAtSubmitEndsTheWaitAndSubmitRetriesIt() {
        val (id, controller) = editForm()
        val form = controller.get()
        // Nothing listens on port 1 of the loopback address, so the picture upload fails.
        System.setProperty("shop.baseUrl", "http://127.0.0.1:1/") // offline
        try {
            addPicture(form)
            form.findViewById<View>(R.id.btn_submit).performClick()
            // The last loading dialog shown is the one this submit opened.
            val wait = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().last()
            // The failed upload has to dismiss the wait, or the form would stay blocked.
            TestShop.idleUntil("the wait given up") { !wait.isShowing }
        } finally {
            // Restored in finally, so a failed assertion above can't leave later calls pointed at
            // the dead address.
            System.setProperty("shop.baseUrl", TestShop.baseUrl)
        }
        // Submitted again once online: the picture is uploaded this time, and the refund is saved
        // with one image.
        form.findViewById<View>(R.id.btn_submit).performClick()
        TestShop.idleUntil("the refund edited") { form.isFinishing }
        assertEquals(1, detail(id).images?.size)
    }

    @Test
    fun aPhotoTakenWhileTheFormWasRecreatedIsAdded() {
        // Camera permission is granted, so the 拍照 item goes straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val form = editForm().second
        openPictureMenu(form.get())
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, "拍照")
        // The output URI the form handed the camera, where the photo is written.
        val photo = shadowOf(form.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png()) }
        val again = form.recreate().get() // as the system may while the camera app is in front
        // The result carries null data, as camera apps that write to EXTRA_OUTPUT may return, so
        // the URI can only come from what the form kept across being recreated.
        shadowOf(again).callOnActivityResult(SubmitRefundActivity.CAPTURE_IMAGE_REQUEST_CODE, Activity.RESULT_OK, null)
        // The recreated form holds exactly one picture, from that URI.
        assertEquals(photo, pictures(again).single().sourceUri)
    }
}
