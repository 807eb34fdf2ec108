/*
 * Runs the avatar upload on the user info screen against the server: from the gallery and from the
 * camera, watching the loading dialog and comparing the stored bytes. The picture reaches the
 * screen through the shadow content resolver, which serves the PNG from png. The second test
 * rebuilds the screen between starting the camera and getting its result, and passes only if the
 * photo is still uploaded.
 */
package com.melbenix.shop.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import app.network.NetworkManager
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.six.baseblock.dialog.LoadingDialog
import org.junit.Assert.assertArrayEquals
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL

/** An image upload (the avatar): the progress in the loading dialog, then the stored file's URL on the user. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * Encoded again on each access; the byte comparison below relies on the same bitmap encoding
     * to the same bytes each time.
     */
    private val png get() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * FIND_VIEWS_WITH_TEXT collects views whose text contains the given string, ignoring case.
     */
    private fun withText(root: View, text: String) = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun avatarUploadShowsProgressAndStoresTheFilesUrl() {
        TestShop.login()
        UserInfoActivity.start(TestShop.host())
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        screen.findViewById<View>(R.id.ll_avatar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Chooses the gallery option from the avatar dialog; the screen then starts an ACTION_PICK
        // request.
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, "从手机相册上传")
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        // Answers the pick with the registered URI, which starts the upload.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        // Waits until the user's avatar is a path under upload/file/.
        TestShop.idleUntil("the new avatar") { NetworkManager.mineApi().getUserInfo().blockingFirst().data?.avatar?.startsWith("upload/file/") == true }
        // The last loading dialog shown is taken as the upload's progress dialog.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().last()
        TestShop.idleUntil("the dialog closed") { !progress.isShowing }
        // A progress label such as 42.50% matches: digits, a point, two digits, then a percent
        // sign.
        assertTrue(withText(progress.window!!.decorView, "%").any { (it as TextView).text.matches(Regex("\\d+\\.\\d\\d%")) })
        val avatar = NetworkManager.mineApi().getUserInfo().blockingFirst().data!!.avatar!!
        // The base URL plus the stored relative path must serve exactly the uploaded bytes.
        assertArrayEquals(png, URL(NetworkManager.getBaseUrl() + avatar).readBytes())
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsUploaded() {
        TestShop.login()
        val before = NetworkManager.mineApi().getUserInfo().blockingFirst().data?.avatar
        // Camera permission is granted beforehand, so choosing the camera starts the capture at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        UserInfoActivity.start(TestShop.host())
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        screen.get().findViewById<View>(R.id.ll_avatar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestShop.tap(ShadowDialog.getLatestDialog().window!!.decorView, "拍照")
        // The capture intent names the output URI the camera would write to.
        val photo = shadowOf(screen.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A supplier gives a new stream on each read, so the photo can be read more than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        // recreate destroys the screen and builds a new one before the result arrives.
        val again = screen.recreate().get() // as the system may while the camera app is in front
        // The result carries no data intent, so the new screen must still know the output URI to
        // find the photo.
        shadowOf(again).callOnActivityResult(UserInfoActivity.CAPTURE_IMAGE_REQUEST_CODE, Activity.RESULT_OK, null)
        // Any change from the earlier avatar counts as the photo having been uploaded.
        TestShop.idleUntil("the new avatar") { NetworkManager.mineApi().getUserInfo().blockingFirst().data?.avatar != before }
    }
}
