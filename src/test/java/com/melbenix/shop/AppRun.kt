package com.melbenix.shop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.melbenix.shop.ui.fragment.HomeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start as its users start it, run by `./run` (not part of `mvn test`): the shop server replacement on a
 * free local port, the app from its manifest under Robolectric, the launcher screen with its privacy panel, then the
 * tabs once the panel is agreed to. Prints what each screen shows and, where Robolectric's native graphics work,
 * saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {
    @Test
    fun run() {
        TestShop.use()
        println("shop server replacement at ${TestShop.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val flash = Robolectric.buildActivity(FlashActivity::class.java, launcher).setup().visible().get()
        show("1-flash", flash)

        flash.findViewById<View>(R.id.btn_agree).performClick()
        val next = shadowOf(app).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }
        TestShop.idleUntil("the home page") {
            TestShop.visibleTexts(home.requireView()).any { text -> TestShop.goodsNames.any { text.contains(it) } }
        }
        show("2-main-home", main)
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: " + TestShop.visibleTexts(root, onScreen = true).joinToString(" | "))
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }
}
