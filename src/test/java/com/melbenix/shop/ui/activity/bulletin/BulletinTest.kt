/*
 * Walks the bulletin list into one bulletin's page and back again, against the test shop. The test
 * reads the first row's read count and opens that bulletin. It checks that the page received its
 * HTML through loadDataWithBaseURL rather than a URL and shares it. It then brings the list back
 * to the front and waits for the count to rise by one.
 */
package com.melbenix.shop.ui.activity.bulletin

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.dialog.ShareDialog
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

/** Bulletins: the list, newest first; one bulletin's page, shared; its read count on the way back. */
@RunWith(RobolectricTestRunner::class)
class BulletinTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun aBulletinFromTheListShowsItsPageAndShares() {
        BulletinListActivity.start(TestShop.host())
        val controller = Robolectric.buildActivity(BulletinListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        val rv = controller.get().findViewById<RecyclerView>(R.id.rv)
        // Each row's first visible text is taken as its title.
        fun titles() = (0 until rv.childCount).map { TestShop.visibleTexts(rv.getChildAt(it)).firstOrNull() }
        // At least three rows are needed because the top three titles are compared.
        TestShop.idleUntil("the bulletins") { rv.childCount >= 3 }
        assertEquals(listOf("年终大促即将开始", "新西兰馆上新", "关于春节物流安排的通知"), titles().take(3))
        // The count is read before the bulletin is opened, since opening it counts as a read.
        val hits = rv.getChildAt(0).findViewById<android.widget.TextView>(R.id.tv_read_count).text.toString().toInt()

        rv.getChildAt(0).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals("a1", next.getStringExtra("id"))
        val page = Robolectric.buildActivity(BulletinDetailActivity::class.java, next).setup().visible().get()
        val web = page.findViewById<WebView>(R.id.web_view)
        // The content arrives asynchronously, so the wait is for the first loadDataWithBaseURL
        // call.
        TestShop.idleUntil("the bulletin") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("12月20日起全场满99包邮。"))
        assertTrue(TestShop.visibleTexts(page.window.decorView).contains("年终大促即将开始"))
        page.findViewById<View>(R.id.iv_topbar_right).performClick()
        (ShadowDialog.getLatestDialog() as ShareDialog).findViewById<View>(R.id.tv_wx)!!.performClick()
        // The chooser's inner share intent holds the text.
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text starts with the title and ends with the bulletin's page path.
        assertTrue(text, text.startsWith("年终大促即将开始") && text.endsWith("upload/html/bulletin-a1.html"))

        controller.pause().stop().restart().resume()
        // E.g. a first read count of 7 must now show 8.
        TestShop.idleUntil("the new read count") { rv.getChildAt(0).findViewById<android.widget.TextView>(R.id.tv_read_count).text == "${hits + 1}" }
    }
}
