/*
 * Covers the shell around the screens under Robolectric, against the local shop server. The areas
 * are the welcome pager after a version change, MainActivity's tabs, the pop-up ad,
 * push-notification entry through PushHandleActivity, and the update dialog with
 * DownUpdateService's download and install. Screens are started through the app's launch helpers
 * from a host activity, and each queued Intent is taken from Robolectric and built into a real
 * activity. Update tests call TestShop.use(update = true) so the server offers a newer version,
 * and they register the download service's binder with the shadow application before the main
 * screen opens.
 */
package com.melbenix.shop

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.viewpager.widget.ViewPager
import app.image.glide.ImageConfig
import app.network.NetworkManager
import app.toast.ActivityStack
import app.toast.AppInfo
import app.update.IDownloadAidlInterface
import app.update.dialog.UpdateDialog
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.coupon.CouponListActivity
import com.melbenix.shop.utils.SpHelper
import com.melbenix.shop.utils.update.DownUpdateService
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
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

/** The shell around the screens: welcome pager, tabs, pop-up ad, push entry, update check and download. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun openMain(tabIndex: Int = 0): MainActivity {
        MainActivity.launch(TestShop.host(), tabIndex)
        val main = Robolectric.buildActivity(MainActivity::class.java, started()).setup().visible().get()
        // Drains every queued start so that the tests read only the starts they cause.
        while (shadowOf(app).nextStartedActivity != null) Unit // the storage permission request
        return main
    }

    @Test
    fun appStartSetsUpTheAppInfoAndTheImageAddresses() {
        // AppInfo is filled at app start, with the version code taken from the package manager.
        assertEquals(app, AppInfo.application)
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionCode, AppInfo.versionCode)
        // The transformer prefixes relative image paths with the base URL, and leaves https URLs,
        // file URLs, absolute storage paths and content URIs unchanged.
        val images = ImageConfig.transformer!!
        assertEquals(NetworkManager.getBaseUrl() + "upload/img/g1.png", images.filter("upload/img/g1.png"))
        for (kept in listOf("https://cdn.example.com/a.png", "file:///sdcard/a.png", "/storage/emulated/0/a.png", "content://media/1"))
            assertEquals(kept, images.filter(kept))
    }

    @Test
    fun welcomePagerAfterANewVersionStoresItAndOpensTheTabs() {
        // With the privacy panel off, FlashActivity goes straight on to its version check.
        SpHelper.isNeedShowPrivacy = false
        // A fresh install stores version 0, which is lower than the app's, so the flash screen
        // starts WelcomeActivity.
        Robolectric.buildActivity(FlashActivity::class.java).setup() // stored version 0 < the app's
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, started()).setup().get()
        val vp = welcome.findViewById<ViewPager>(R.id.vp)
        assertEquals(3, vp.adapter!!.count)
        // Back is swallowed on the welcome pager: the screen does not finish.
        welcome.onBackPressed()
        assertFalse(welcome.isFinishing)

        // Moves to the last of the three pages, and idling lets the pager lay out its page views.
        vp.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        (0 until vp.childCount).map { vp.getChildAt(it) }.single { it.hasOnClickListeners() }.performClick()
        // That click stores the app's version code, finishes the pager and starts MainActivity.
        assertEquals(AppInfo.versionCode, SpHelper.versionCode)
        assertTrue(welcome.isFinishing)
        assertEquals(MainActivity::class.java.name, started().component?.className)
        Robolectric.buildActivity(FlashActivity::class.java).setup() // the same version again: straight to the tabs
        assertEquals(MainActivity::class.java.name, started().component?.className)
    }

    @Test
    fun tabsSwitchFromTapsAndFromOpenAndSwitchTab() {
        val main = openMain(MainActivity.TAB_INDEX_MINE)
        val vp = main.findViewById<ViewPager>(R.id.vp)
        // Tab views in pager order: home, category, the cart frame and mine.
        val tabs = listOf(R.id.tv_home, R.id.tv_category, R.id.fl_cart, R.id.tv_mine).map { main.findViewById<View>(it) }
        fun assertTab(index: Int) {
            assertEquals(index, vp.currentItem)
            // Exactly the tab at index must be selected, and no other.
            assertEquals(listOf(index), tabs.indices.filter { tabs[it].isSelected })
        }
        // Opening with TAB_INDEX_MINE lands on pager item 3.
        assertTab(3)
        tabs[1].performClick()
        assertTab(1)
        MainActivity.open(TestShop.host(), MainActivity.TAB_INDEX_CART) // reuses the open shell
        assertNull(shadowOf(app).nextStartedActivity)
        assertTab(2)
        // switchTab is called on the class and acts on the main screen that is already open.
        MainActivity.switchTab(MainActivity.TAB_INDEX_HOME)
        assertTab(0)
    }

    @Test
    fun popUpAdShowsOnceFollowsItsLinkAndCloses() {
        val main = openMain()
        val ad = main.findViewById<View>(R.id.view_ad)
        // The ad's data arrives asynchronously, so the looper is idled until the ad view becomes
        // visible.
        TestShop.idleUntil("the pop-up ad") { ad.visibility == View.VISIBLE }
        // Tapping the ad image hides it and follows its link, which here starts
        // CouponListActivity.
        main.findViewById<View>(R.id.iv_ad).performClick()
        assertEquals(View.GONE, ad.visibility)
        assertEquals(CouponListActivity::class.java.name, started().component?.className)

        // A second main screen in the same run must not show the ad again, even after idling.
        val again = openMain()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, again.findViewById<View>(R.id.view_ad).visibility)

        MainActivity.canShowPopAd = true // as after a new login
        val third = openMain()
        TestShop.idleUntil("the pop-up ad again") { third.findViewById<View>(R.id.view_ad).visibility == View.VISIBLE }
        // The close button hides the ad.
        third.findViewById<View>(R.id.iv_cancel).performClick()
        assertEquals(View.GONE, third.findViewById<View>(R.id.view_ad).visibility)
    }

    @Test
    fun pushEntryFollowsItsRouteOrOpensTheApp() {
        // The click handler was registered with the push agent at app start.
        val click = PushAgent.getInstance(app).notificationClickHandler
        // A payload that is a route link leads to PushHandleActivity, which then starts the linked
        // goods screen with its goodsId.
        click.handleMessage(app, UMessage().apply { custom = "melbenix://goodsDetail?id=g1" })
        val push = Robolectric.buildActivity(PushHandleActivity::class.java, started()).setup()
        val detail = started()
        assertEquals(GoodsDetailActivity::class.java.name, detail.component?.className)
        assertEquals("g1", detail.getStringExtra("goodsId"))
        push.pause().stop().restart() // back from the goods: the app opens behind it
        assertEquals(MainActivity::class.java.name, started().component?.className)
        assertTrue(push.get().isFinishing)

        // A payload that is not a route link makes the push screen start FlashActivity and finish.
        click.handleMessage(app, UMessage().apply { custom = "{\"unknown\":1}" })
        val other = Robolectric.buildActivity(PushHandleActivity::class.java, started()).setup().get()
        assertEquals(FlashActivity::class.java.name, started().component?.className)
        assertTrue(other.isFinishing)
    }

    private fun updateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>()

    private fun updateDialog(): UpdateDialog {
        // Robolectric connects bindService only to a binder registered for that component, so the
        // service's binder is handed over before the update dialog binds.
        val service = Robolectric.setupService(DownUpdateService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownUpdateService::class.java), service.onBind(null))
        openMain()
        // The update check runs when the main screen opens and answers asynchronously.
        TestShop.idleUntil("the update dialog") { updateDialogs().any { it.isShowing } }
        // single fails unless exactly one update dialog has been shown.
        return updateDialogs().single()
    }

    @Test
    fun updateDownloadsTheApkWithProgressAndInstallsItThroughTheFileProvider() {
        TestShop.use(update = true)
        val dialog = updateDialog()
        val texts = TestShop.visibleTexts(dialog.window!!.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("检查升级", "1. 修复已知问题\n2. 优化体验", "立即更新", "此版本不再提示")))
        val progress = mutableListOf<String>()
        dialog.okButton.doAfterTextChanged { progress += it.toString() } // every step, however fast the download
        dialog.okButton.performClick()
        // The download is done once the button text turns into the install label.
        TestShop.idleUntil("the download") { dialog.okButton.text.toString() == "立即安装" }
        assertTrue(progress.toString(), progress.any { it.endsWith("%") })
        // The APK is written to the external cache, named from the package name and version 15,
        // the version the server offers.
        val apk = java.io.File(app.externalCacheDir, "com.melbenix.shop_15.apk")
        assertTrue(apk.length() > 1024 * 1024)

        dialog.okButton.performClick()
        // Other queued starts are skipped until the install Intent with ACTION_VIEW.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is exposed through the FileProvider content URI with read permission granted, so
        // the installer can read it without a file path.
        assertEquals("content://com.melbenix.shop.file.provider/external_cache/com.melbenix.shop_15.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anIgnoredVersionIsNotOfferedAgain() {
        TestShop.use(update = true)
        val dialog = updateDialog()
        // Ticking the checkbox and then pressing the no button is meant to mark version 15 as
        // ignored.
        dialog.noUpdateCheckBox.isChecked = true
        dialog.findViewById<View>(R.id.dialog_no).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf<Any>(), shadowOf(app).boundServiceConnections) // the closed dialog let go of the download service
        // The version is stored as ignored.
        assertTrue(SpHelper.isIgnoreVersion(15))

        val main = openMain()
        TestShop.idleUntil("the home page") { TestShop.visibleTexts(main.window.decorView).any { t -> TestShop.goodsNames.any { t.contains(it) } } }
        // The count is still 1 after a new main screen loads, so the new check showed no second
        // update dialog.
        assertEquals(1, updateDialogs().size)
    }

    @Test
    fun endAndErrorReportedForADownloadNoLongerListenedToAreHarmless() { // as a duplicated download reports them again
        // A download service with no listener registered for the URL.
        val service = Robolectric.setupService(DownUpdateService::class.java)
        val url = NetworkManager.getBaseUrl() + "app.apk"
        service.notifyProgressDone(url)
        service.notifyDownloadError(url, java.io.IOException("again"))
        // Reporting the end and an error must not throw, and afterwards the service reports no
        // progress for the URL.
        assertNull(IDownloadAidlInterface.Stub.asInterface(service.onBind(null)).getProgress(url))
    }

    @Test
    fun aForcedUpdateIsOfferedEvenWhenIgnoredAndItsOnlyOtherChoiceEndsTheApp() {
        TestShop.use(update = true)
        // The forced-update property is set only while the dialog is being created, and the
        // finally block clears it even if waiting fails.
        System.setProperty("shop.forceUpdate", "true")
        // Version 15 is ignored, yet a forced update must still be offered.
        SpHelper.setIgnoreVersion(15)
        val dialog = try { updateDialog() } finally { System.clearProperty("shop.forceUpdate") }
        assertEquals("退出", dialog.findViewById<android.widget.TextView>(R.id.dialog_no).text)
        // Back does not dismiss a forced-update dialog.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // The no button becomes an exit: it asks for exit status 0, which TestShop.exitsDuring
        // captures, and every screen on the activity stack must be finishing.
        val exits = TestShop.exitsDuring { dialog.findViewById<View>(R.id.dialog_no).performClick() }
        assertEquals(listOf(0), exits)
        assertTrue(ActivityStack.getStack().all { it.isFinishing })
    }
}
