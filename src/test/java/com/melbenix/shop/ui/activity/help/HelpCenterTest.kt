/*
 * Robolectric tests drive the help centre and the feedback screen against the test shop reset in
 * setUp. helpCentre opens the centre and waits until a known question shows. The first test checks
 * grouping by position in the window's visible texts, then folding, the answer page and the
 * hotline. The feedback tests attach pictures by answering the picker or camera launch with
 * receiveResult or callOnActivityResult. The image bytes are served through the shadow content
 * resolver. The tests then read what the server stored in TestShop.store.feedback. They cover two
 * pictures sent with text, one choice reported twice, a failed upload retried on send, and a photo
 * taken across a recreation.
 */
package com.melbenix.shop.ui.activity.help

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
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.PicturePickerAdapter
import com.six.baseblock.dialog.LoadingDialog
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The help centre: questions grouped, one answer, the hotline; feedback with contact, text and uploaded pictures. */
@RunWith(RobolectricTestRunner::class)
class HelpCenterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    private fun helpCentre(): HelperCenterActivity {
        HelperCenterActivity.start(TestShop.host())
        // Built from the launched intent, then held until its questions have loaded.
        val help = Robolectric.buildActivity(HelperCenterActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        TestShop.idleUntil("the questions") { TestShop.visibleTexts(help.window.decorView).contains("如何申请退款？") }
        return help
    }

    @Test
    fun questionsAreGroupedOneOpensItsAnswerAndTheHotlineDials() {
        val help = helpCentre()
        val texts = TestShop.visibleTexts(help.window.decorView)
        // Each group title is followed directly by its two questions. They are checked as the two
        // texts after the title's first index.
        for ((group, questions) in listOf("购物流程" to listOf("如何下单？", "如何使用优惠券？"), "售后服务" to listOf("如何申请退款？", "退款多久到账？")))
            assertEquals(questions, texts.subList(texts.indexOf(group) + 1, texts.indexOf(group) + 3))
        TestShop.tap(help.window.decorView, "售后服务") // folds its questions away
        // Idling applies the fold before the visibility check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(TestShop.visibleTexts(help.window.decorView).contains("如何申请退款？"))
        TestShop.tap(help.window.decorView, "如何使用优惠券？")
        val next = shadowOf(app).nextStartedActivity
        val answer = Robolectric.buildActivity(QuestionDetailActivity::class.java, next).setup().visible().get()
        val web = answer.findViewById<WebView>(R.id.web_view)
        // The answer is loaded into the WebView as data with a base URL, so the test waits for
        // that call and checks the HTML.
        TestShop.idleUntil("the answer") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("在确认订单页选择可用的优惠券，满足门槛即可抵扣。"))
        assertTrue(TestShop.visibleTexts(answer.window.decorView).contains("如何使用优惠券？"))

        // The hotline uses ACTION_DIAL with a tel: URI, which opens the dialler without placing
        // the call.
        help.findViewById<View>(R.id.ll_phone).performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:40000-12345", dial.dataString)
    }

    @Test
    fun feedbackWithContactTextAndPicturesReachesTheServer() {
        helpCentre().findViewById<View>(R.id.tv_topbar_right).performClick()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        TestShop.tap(feedback.window.decorView, "添加图片")
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, "从手机相册上传")
        // The launch for result is captured so the result can be sent back against the same
        // intent.
        val pick = shadowOf(feedback).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Builds two 32×32 PNGs in different solid colours, each registered under its own content
        // URI, media/40 and media/41.
        val pictures = listOf(0xFF3366CC, 0xFFCC6633).mapIndexed { i, colour ->
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(colour.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            Uri.parse("content://media/external/images/media/${40 + i}").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(png)) }
        }
        // Answers the way a multi-select picker does, with both URIs in clipData and no data URI.
        val chosen = ClipData.newRawUri("", pictures[0]).apply { addItem(ClipData.Item(pictures[1])) }
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = chosen })
        feedback.findViewById<EditText>(R.id.et_phone).setText("13912345678")
        feedback.findViewById<EditText>(R.id.et_content).setText("物流信息一直不更新")
        feedback.findViewById<View>(R.id.btn_send).performClick()

        // The success AlertDialog appears only after the uploads and the submit have finished.
        TestShop.idleUntil("the answer") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(TestShop.visibleTexts(done.window!!.decorView).contains("提交成功，感谢您的反馈"))
        // The last stored entry must hold the typed mobile and text. Its imgs string must contain
        // two upload/file URLs, one per picture.
        val held = TestShop.store.feedback.last()
        assertEquals("13912345678", held["mobile"].asString)
        assertEquals("物流信息一直不更新", held["desc"].asString)
        assertEquals(2, Regex("\"url\":\"upload/file/").findAll(held["imgs"].asString).count())
        // Confirming the dialog finishes the feedback screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(feedback.isFinishing)
    }

    /**
     * Opens the feedback screen with an explicit intent and returns the controller, so a test can
     * recreate it.
     */
    private fun feedbackScreen() = Robolectric.buildActivity(FeedbackActivity::class.java, Intent(app, FeedbackActivity::class.java)).setup().visible()

    /** Taps add picture and then [choice] in the menu it opens. */
    private fun addPicture(feedback: Activity, choice: String) {
        TestShop.tap(feedback.window.decorView, "添加图片")
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, choice)
    }

    /**
     * The adapter's data is the list of pictures the screen currently holds.
     */
    private fun pictures(feedback: Activity) = (feedback.findViewById<RecyclerView>(R.id.rv).adapter as PicturePickerAdapter).data

    /**
     * An 8×8 PNG whose content does not matter, only that it decodes.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun onePictureGivenAsDataAndInClipDataIsAddedOnce() {
        val feedback = feedbackScreen().get()
        addPicture(feedback, "从手机相册上传")
        val uri = Uri.parse("content://media/external/images/media/${System.nanoTime()}")
        // A supplier hands out a new stream on every open, so the screen can read the same URI
        // more than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png()) }
        shadowOf(feedback).receiveResult(shadowOf(feedback).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(uri).apply { clipData = ClipData.newRawUri("", uri) }) // as many pickers answer a single choice
        // The same URI in data and in clipData must count as one picture.
        assertEquals(1, pictures(feedback).size)
    }

    @Test
    fun anUploadFailingAtSendEndsTheWaitAndSendRetriesIt() {
        val feedback = feedbackScreen().get()
        feedback.findViewById<EditText>(R.id.et_phone).setText("13912345678")
        feedback.findViewById<EditText>(R.id.et_content).setText("图片传不上去")
        // Points the base URL at an unreachable local port while the picture is picked and sent.
        // finally restores TestShop.baseUrl even if the wait fails.
        System.setProperty("shop.baseUrl", "http://127.0.0.1:1/") // offline
        try {
            TestShop.tap(feedback.window.decorView, "添加图片")
            TestShop.pickFromGallery(feedback)
            feedback.findViewById<View>(R.id.btn_send).performClick()
            // The last LoadingDialog shown is the wait that the failed upload must close.
            val wait = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().last()
            TestShop.idleUntil("the wait given up") { !wait.isShowing }
        } finally {
            System.setProperty("shop.baseUrl", TestShop.baseUrl)
        }
        // With the server back, sending again uploads the same picture, so exactly one URL is
        // stored.
        feedback.findViewById<View>(R.id.btn_send).performClick()
        TestShop.idleUntil("the answer") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("图片传不上去", TestShop.store.feedback.last()["desc"].asString)
        assertEquals(1, Regex("\"url\":\"upload/file/").findAll(TestShop.store.feedback.last()["imgs"].asString).count())
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsAdded() {
        // With CAMERA granted, the photo choice launches the camera instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = feedbackScreen()
        addPicture(screen.get(), "拍照")
        // The screen passes the file URI in EXTRA_OUTPUT. The photo's bytes are registered under
        // that URI.
        val photo = shadowOf(screen.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png()) }
        val again = screen.recreate().get() // as the system may while the camera app is in front
        // The camera's result carries no data, so the recreated screen must still know the output
        // URI for sourceUri to match.
        shadowOf(again).callOnActivityResult(FeedbackActivity.CAPTURE_IMAGE_REQUEST_CODE, Activity.RESULT_OK, null)
        assertEquals(photo, pictures(again).single().sourceUri)
    }
}
