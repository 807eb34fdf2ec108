/*
 * Feeds pictures to the scan screen through a faked gallery pick and checks what each decoded text
 * leads to. setUp registers an activity for the gallery intent, so that intent resolves during the
 * test. pick answers the chooser request with a content URI whose bytes are a PNG encoded in the
 * test. An app link starts the goods detail screen, a web link starts the web view, plain text
 * appears in a dialog and a blank picture gives a toast. Each pick uses a new URI, taken from the
 * counter.
 */
package com.melbenix.shop.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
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
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Scanning a picture from the gallery: an app link or a web link opens its screen, a plain text is shown. */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Numbers the URIs within one test; a registered ByteArrayInputStream is used up once read, so
     * each picture gets its own URI.
     */
    private var pictures = 0

    @Before
    fun setUp() {
        TestShop.use()
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // Adds a resolver entry for the gallery intent to the shadow package manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(gallery, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })
    }

    private fun scan(): ScanActivity {
        ScanActivity.start(TestShop.host())
        // visible() attaches the window, so clicks and dialogs behave as on a shown screen.
        return Robolectric.buildActivity(ScanActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
    }

    /** Picks from the gallery a picture holding [text] as a QR code (made by the app's encoder), or a blank one. */
    private fun pick(scan: ScanActivity, text: String?) {
        scan.findViewById<View>(R.id.tv_topbar_right).performClick()
        val chooser = shadowOf(scan).nextStartedActivityForResult
        // The started intent is a chooser that wraps the GET_CONTENT request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // A 300-pixel QR code of the text; with null text the elvis branch makes a plain white
        // bitmap with no code in it.
        val picture = text?.let { QRCodeEncoder.syncEncodeQRCode(it, 300, Color.BLACK, null) }
            ?: Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // ++pictures gives 1, 2 and 3 over the three picks of one test.
        val uri = Uri.parse("content://media/external/images/media/${++pictures}")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // The chooser's request is answered with RESULT_OK and the URI, as the gallery would.
        shadowOf(scan).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun anAppLinkInAPictureOpensItsScreen() {
        val scan = scan()
        pick(scan, "melbenix://goodsDetail?id=g3")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, next.component?.className)
        // The id from the link's query becomes the goodsId extra.
        assertEquals("g3", next.getStringExtra("goodsId"))
    }

    @Test
    fun aWebLinkOpensThePagePlainTextIsShownAndABlankPictureSaysSo() {
        val scan = scan()
        pick(scan, "https://example.com/活动")
        val web = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        // The URL, non-ASCII path included, is passed to the web view as given.
        assertEquals("https://example.com/活动", web.getStringExtra("url"))

        pick(scan, "会员卡号 8866")
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(TestShop.visibleTexts(shown.window!!.decorView).containsAll(listOf("扫码结果", "会员卡号 8866")))
        // The neutral button copies the text; idling lets the toast appear.
        shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        assertEquals("会员卡号 8866", (app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip?.getItemAt(0)?.text)

        pick(scan, null)
        // A picture with no code gives a toast instead of a dialog or a screen.
        assertEquals("不是二维码或条形码", ShadowToast.getTextOfLatestToast())
    }
}
