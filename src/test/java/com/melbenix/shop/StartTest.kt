/*
 * Starts FlashActivity from the package's launcher Intent and checks the privacy panel flow
 * against the local shop server. Agreeing finishes the flash screen and starts MainActivity, whose
 * home tab must show a catalogue goods name. Rejecting asks for exit status 0, captured by
 * TestShop.exitsDuring, and the panel must show again on the next launch.
 */
package com.melbenix.shop

import android.view.View
import com.melbenix.shop.utils.SpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start: the launcher screen's privacy panel, then the tabs with the home page from the server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    private fun launch(): FlashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(FlashActivity::class.java, intent).setup().get()
    }

    @Test
    fun privacyAgreedOpensTheHomeTabWithTheServersGoods() {
        // Storing the app's own version code keeps the welcome pager away, so agreeing leads
        // straight to the tabs.
        SpHelper.versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val flash = launch()
        assertEquals(View.VISIBLE, flash.findViewById<View>(R.id.fl_privacy).visibility)
        assertTrue(TestShop.visibleTexts(flash.window.decorView).any { it.contains("《隐私权政策》") })

        flash.findViewById<View>(R.id.btn_agree).performClick()
        assertTrue(flash.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        val home = main.supportFragmentManager.fragments.first { it is com.melbenix.shop.ui.fragment.HomeFragment }
        // The home page loads on OkHttp threads, so the main looper is idled until a goods name
        // appears.
        TestShop.idleUntil("the home page") {
            TestShop.visibleTexts(home.requireView()).any { text -> TestShop.goodsNames.any { text.contains(it) } }
        }
        // A second start skips the panel.
        val again = launch()
        // Once the panel has been agreed to, a second launch finishes the flash screen at once.
        assertTrue(again.isFinishing)
    }

    @Test
    fun privacyRejectedLeavesTheAppAndAsksAgainNextTime() {
        val flash = launch()
        val exits = TestShop.exitsDuring { flash.findViewById<View>(R.id.btn_reject).performClick() }
        assertEquals(listOf(0), exits)
        assertTrue(flash.isFinishing)
        // A rejection leaves the privacy flag set, so the panel shows again.
        assertTrue(SpHelper.isNeedShowPrivacy)
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.fl_privacy).visibility)
    }
}
