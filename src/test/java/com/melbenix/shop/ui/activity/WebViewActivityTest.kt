/*
 * Drives the in-app web page screen and the share sheet under Robolectric, against the test shop
 * that setUp switches on. The first test opens the page through an app link, then drives its
 * WebView shadow by hand. It supplies a title, asks how two kinds of link are handled and pushes
 * history entries. It then checks that the back button walks that history before the screen
 * closes. Both tests end in shareOn, which taps one platform on the latest share dialog and
 * unwraps the share intent handed to the system chooser.
 */
package com.melbenix.shop.ui.activity

import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.network.NetworkManager
import app.prefs.JumpProtocolHelper
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.dialog.ShareDialog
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
import java.net.URLEncoder

/** The web page screen (its URL, its history, app links inside it) and the share sheet. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * A getter, so the application is fetched on every use; shadowOf(app) then reports activities
     * started since its queue was last read.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /** Taps a platform on the share sheet just shown; answers the text handed to the system share sheet. */
    private fun shareOn(platform: Int): Intent {
        val sheet = ShadowDialog.getLatestDialog() as ShareDialog
        sheet.findViewById<View>(platform)!!.performClick()
        // The toast and the closed sheet are checked before any started activity is read, so a tap
        // that shares but leaves the sheet open fails here.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
        assertFalse(sheet.isShowing)
        // nextStartedActivity takes the oldest started intent not yet read, so any earlier unread
        // start would be returned here instead of the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT; its type and text are what the
        // callers check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun webPageLoadsGoesBackThroughItsHistoryAndSharesThePage() {
        val rules = NetworkManager.getBaseUrl() + "upload/html/group.html"
        val next = NetworkManager.getBaseUrl() + "upload/html/credit_rule.html"
        // The page URL is encoded into the url parameter so its colon and slashes stay one query
        // value; jump answers true when it handled the link.
        assertTrue(JumpProtocolHelper.jump(TestShop.host(), "melbenix://h5?url=" + URLEncoder.encode(rules, "UTF-8")))
        // The intent that jump started is read back and used to build the screen, since
        // Robolectric does not launch it by itself.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val web = page.findViewById<WebView>(R.id.web_view)
        assertEquals(rules, shadowOf(web).lastLoadedUrl)
        // The shadow WebView loads nothing, so the title callback is fired by hand.
        shadowOf(web).webChromeClient.onReceivedTitle(web, "拼团规则")
        assertTrue(TestShop.visibleTexts(page.window.decorView).contains("拼团规则"))

        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, next)) // a web link loads in the page
        shadowOf(web).pushEntryToHistory(rules) // the page's history as the web engine keeps it
        shadowOf(web).pushEntryToHistory(next)
        // An app-scheme link is taken over (true) and routed to the goods screen rather than
        // loaded in the page.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "melbenix://goodsDetail?id=g3"))
        assertEquals(GoodsDetailActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // With two history entries, back steps to the earlier page instead of closing the screen.
        page.findViewById<View>(R.id.iv_topbar_left).performClick() // back: the previous page
        assertFalse(page.isFinishing)
        assertEquals(rules, web.originalUrl)

        page.findViewById<View>(R.id.iv_topbar_right).performClick()
        val shared = shareOn(R.id.tv_wx)
        assertEquals("text/plain", shared.type)
        // The shared text ends with a newline and the current page, which after going back is
        // rules, not next.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n$rules"))

        page.onBackPressed() // no history left: the screen closes
        assertTrue(page.isFinishing)
    }

    @Test
    fun goodsShareSheetSharesTheGoodsLink() {
        GoodsDetailActivity.start(TestShop.host(), "g1")
        val goods = Robolectric.buildActivity(GoodsDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // The share button is tapped only after the goods name shows, so the shared text can hold
        // it.
        TestShop.idleUntil("the goods") { TestShop.visibleTexts(goods.window.decorView).contains(TestShop.goodsNames[0]) }
        goods.findViewById<View>(R.id.iv_share).performClick()
        val text = shareOn(R.id.tv_pyq).getStringExtra(Intent.EXTRA_TEXT)!!
        // Passing text as the message prints the whole shared text when the check fails.
        assertTrue(text, text.contains(TestShop.goodsNames[0]) && text.contains("g1"))
    }
}
