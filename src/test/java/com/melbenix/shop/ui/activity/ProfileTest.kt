/*
 * Walks from the settings screen to the profile editor, the about screen and the cache cleaning,
 * each time as a new user made in setUp. It checks both what the screens show and the user record
 * read back from the mine API. A screen started for a result is built by hand, and its result is
 * returned through receiveResult. Dialogs are found as the latest shown dialog after the main
 * looper is idled. The about test also downloads each linked page.
 */
package com.melbenix.shop.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.adapter.AboutItemAdapter
import com.melbenix.shop.bean.AboutItemBean
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The profile (nickname, sex, birthday), about with its pages, and clearing the cache, all from the settings. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        // A new user for each test keeps the nickname, sex and birthday edits from carrying over
        // between tests.
        TestShop.newUser()
    }

    private fun settings(): SettingActivity {
        SettingActivity.launch(TestShop.host())
        // Launches from the host and builds the screen that launch started.
        return TestShop.open(SettingActivity::class.java)
    }

    /**
     * Reads the user record from the server, not the screen, to confirm that edits were saved.
     */
    private fun user() = NetworkManager.mineApi().getUserInfo().blockingFirst().data!!

    @Test
    fun nicknameSexAndBirthday() {
        settings().findViewById<View>(R.id.tv_info).performClick()
        val info = TestShop.open(UserInfoActivity::class.java)
        info.findViewById<View>(R.id.ll_nick).performClick()
        // The request is kept so the nickname screen's result can be sent back to the same
        // request.
        val asked = shadowOf(info).nextStartedActivityForResult
        val nick = Robolectric.buildActivity(UpdateNickActivity::class.java, asked.intent).setup().get()
        nick.findViewById<EditText>(R.id.et_nick).setText("小林")
        nick.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the nickname") { nick.isFinishing }
        // Robolectric does not pass results between activities built by hand, so the result code
        // and intent are handed to the info screen explicitly.
        shadowOf(info).receiveResult(asked.intent, shadowOf(nick).resultCode, shadowOf(nick).resultIntent)
        assertEquals("小林", info.findViewById<TextView>(R.id.tv_nick).text.toString())
        assertEquals("小林", user().nickname)

        info.findViewById<View>(R.id.ll_sex).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, "女")
        assertEquals("女", info.findViewById<TextView>(R.id.tv_sex).text.toString())
        // The label changes at once; the server value is waited for, since it arrives later.
        TestShop.idleUntil("the sex") { user().sexString == "女" }

        info.findViewById<View>(R.id.ll_birthday).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // DatePicker months count from zero, so 4 is the fifth month and the label reads -05-.
        picker.window!!.decorView.datePickers().single().updateDate(1990, 4, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1990-05-20", info.findViewById<TextView>(R.id.tv_birthday).text.toString())
        TestShop.idleUntil("the birthday") { user().getBirthdayFormat() == "1990-05-20" }
    }

    /**
     * Depth-first search that gathers every DatePicker under a view; a non-group leaf adds
     * nothing, and single() above fails on zero or several pickers.
     */
    private fun View.datePickers(): List<DatePicker> =
        if (this is DatePicker) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).datePickers() } }.orEmpty()

    @Test
    fun aboutShowsTheVersionAndOpensItsPages() {
        settings().findViewById<View>(R.id.tv_about).performClick()
        val about = TestShop.open(AboutActivity::class.java)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("v$version", about.findViewById<TextView>(R.id.tv_version).text.toString())
        val rows = about.findViewById<View>(R.id.rv)
        // The rating row's label holds the app name from resources.
        assertEquals(listOf("公司简介", "给${app.getString(R.string.app_name)}评分", "隐私政策", "用户协议"), TestShop.visibleTexts(rows))
        // The rating row is left out of the loop; only the three rows with a URL are followed.
        for ((row, url) in listOf("公司简介" to NetworkManager.getIntroductionUrl(), "隐私政策" to NetworkManager.getPrivacyUrl(), "用户协议" to NetworkManager.getUserProtocolUrl())) {
            TestShop.tap(rows, row)
            val page = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component?.className)
            assertEquals(url, page.getStringExtra("url"))
            // Downloads the page itself, so this step needs the server to be reachable.
            assertTrue(URL(url).readText().isNotBlank()) // the server has the page
        }
        val items = about.findViewById<RecyclerView>(R.id.rv).adapter as AboutItemAdapter
        // Appends a row whose link is null; setNewData replaces the list, so the old rows are
        // passed back in.
        items.setNewData(items.data + AboutItemBean("无链接", null))
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(rows, "无链接") // an item without a link opens nothing
        // Null means tapping the unlinked row started nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun clearCacheDeletesTheCachedFiles() {
        // A file is planted in a subfolder of the cache so its deletion can be seen afterwards.
        val cached = File(app.cacheDir, "image_manager_disk_cache/old.png").apply { parentFile!!.mkdirs(); writeText("x") }
        settings().findViewById<View>(R.id.tv_clean).performClick()
        // The toast is what the test waits on; only then is the file checked.
        TestShop.idleUntil("the cache cleared") { ShadowToast.getTextOfLatestToast() == "清除成功" }
        assertFalse(cached.exists())
    }
}
