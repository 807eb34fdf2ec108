/*
 * Scans QR codes and barcodes with the camera view, or decodes one from an image the user picks,
 * then either returns the text to the caller or hands it to the jump-protocol helper. The camera
 * starts in onViewReady once CAMERA permission is present or after the permission result, starts
 * again in onRestart, and stops in onStop. isResume is set in onResume and cleared in onStop, and
 * it gates the delayed restarts that follow a jump. Every scan result passes through
 * onScanQRCodeSuccess, which picks between finishing with a result, jumping, or showing the text
 * in a dialog.
 */
package com.melbenix.shop.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.view.TopBar
import app.prefs.ClipboardHelper
import app.prefs.JumpProtocolHelper
import app.toast.LogUtils
import app.toast.ToastUtils
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_scan.*
import java.io.IOException
import java.util.concurrent.TimeUnit

class ScanActivity : BaseActivity(), QRCodeView.Delegate {

    companion object {

        /**
         * Extra key under which onScanQRCodeSuccess puts the scanned text; getResult reads it back
         * from the returned Intent.
         */
        const val RESULT_KEY = "result"

        fun start(context: Context) {
            context.startActivity(Intent(context, ScanActivity::class.java))
        }

        /**
         * Returns null when the intent is null or carries no RESULT_KEY extra, for example when
         * the user leaves without scanning.
         */
        fun getResult(intent: Intent?): String? {
            return intent?.getStringExtra(RESULT_KEY)
        }

        /**
         * Request code for the image chooser; onActivityResult decodes only results that carry
         * this code together with RESULT_OK.
         */
        const val PICK_IMAGE_REQUEST_CODE = 1001

        /**
         * Accepts only an Activity or a Fragment, so the result comes back to that owner's
         * onActivityResult; any other type throws. The "forResult" extra makes a scan finish with
         * the text instead of jumping.
         */
        fun startForResult(owner: Any, requestCode: Int) {
            when (owner) {
                is Activity -> owner.startActivityForResult(
                    Intent(owner, ScanActivity::class.java).putExtra(
                        "forResult", true
                    ), requestCode
                )
                is Fragment -> owner.startActivityForResult(
                    Intent(owner.context, ScanActivity::class.java).putExtra(
                        "forResult",
                        true
                    ), requestCode
                )
                else -> throw IllegalArgumentException("必须传入一个fragmeng或者activity")
            }
        }
    }

    private fun hasPermission(): Boolean {
        return  ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns early if the activity is finishing or destroyed, lacks camera permission, or has no
     * view yet. It is called from several lifecycle and callback paths, so each of those calls
     * must stay harmless when nothing starts.
     */
    private fun startCamera() {
        if (!isFinishing && !isDestroyed && hasPermission() && null != scan_view) {
            scan_view.startCamera()
            scan_view.startSpotAndShowRect()
        }
    }

    private fun startVibrator() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect exists only from API 26, so older devices use the duration overload;
        // both paths vibrate for 200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(200)
        }
    }

    /**
     * Read once on first use from mBundle; it is false when the bundle is absent or lacks the
     * flag.
     */
    private val forResult by lazy {
        mBundle?.getBoolean("forResult", false) ?: false
    }

    override fun autoStatusBarColor(): Boolean {
        return false
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if (action == TopBar.Action.ACTION_RIGHT_TEXT) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The resolveActivity check keeps the activity from launching a chooser when no app
            // can handle the request.
            if (packageManager.resolveActivity(intent, 0) != null) {
                startActivityForResult(Intent.createChooser(intent, "选择图片"), PICK_IMAGE_REQUEST_CODE)
            } else {
                ToastUtils.showToast("找不到打开相册的应用")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE_REQUEST_CODE) {
            // use closes the stream after decoding; the bitmap, which may be null, goes to the
            // scan view, and its result comes back through the delegate callbacks.
            data?.data?.let { uri ->
                try {
                    scan_view.decodeQRCode(contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) });
                } catch (e: IOException) {
                    e.printStackTrace()
                    ToastUtils.showToast("找不到二维码或者条形码")
                }

            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_scan
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    override fun onDestroy() {
        scan_view.onDestroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            // Any denied entry counts as failure, so with the single CAMERA request a denial shows
            // the dialog and the camera never starts.
            grantResults.any { it == PackageManager.PERMISSION_DENIED } -> {
                AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setMessage("缺少必要权限")
                    .setCancelable(false)
                    .setPositiveButton("确定", null)
                    .show()
            }
            else -> {
                startCamera()

            }
        }
    }

    /**
     * Runs when the activity comes back from a stopped state, such as after the image chooser or a
     * jump target, so it starts the camera that onStop stopped.
     */
    override fun onRestart() {
        super.onRestart()
        LogUtils.e("onRestart")
        startCamera()
    }


    /**
     * Dialog button listener that copies the text it was given to the clipboard and confirms with
     * a toast.
     */
    class CopyClickListener(val text: String?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            ClipboardHelper.copyToClipboard(text)
            ToastUtils.showToast("已复制")
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        AlertDialog.Builder(mContext)
            .setTitle("提示")
            .setMessage("打开相机错误")
            .setCancelable(false)
            .setPositiveButton("确定", null)
            .show()
    }

    override fun onScanQRCodeSuccess(result: String?) {
        LogUtils.d("二维码识别结果:$result")
        // A null or empty result restarts scanning instead of returning or jumping with empty
        // text.
        if (TextUtils.isEmpty(result)) {
            ToastUtils.showToast("不是二维码或条形码")
            startCamera()
            return
        }
        startVibrator()
        // The forResult check comes first, so a caller waiting for a result gets the raw text even
        // if the jump helper could handle it.
        if (forResult) {
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_KEY, result))
            finish()

        } else if (!JumpProtocolHelper.jump(mContext, result)) {
            // The jump helper returned false, so the raw text is shown instead; dismissing with
            // either button restarts the camera.
            AlertDialog.Builder(mContext)
                .setTitle("扫码结果")
                .setMessage(result)
                .setCancelable(false)
                .setNeutralButton("复制", CopyClickListener(result))
                .setPositiveButton("确定", null)
                .setOnDismissListener { startCamera() }
                .show()
        } else {
            // intervalRange emits 0 to 9, one per second, the first after a second, so the jump
            // target can come to the front first. The isResume check keeps the camera from
            // starting while it is in front.
            Flowable.intervalRange(0, 10, 1, 1, TimeUnit.SECONDS)
                .compose(getFlowableTransformer())
                .doOnNext {
                    if (isResume) {
                        startCamera()
                    }
                }
                .subscribe()
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtils.e("onStart")
    }

    /**
     * Set to true in onResume and false in onStop; the ten delayed restarts after a jump start the
     * camera only while it is true.
     */
    private var isResume = false

    override fun onResume() {
        isResume = true
        super.onResume()
        LogUtils.e("onResume")
    }

    /**
     * Stops the camera whenever the activity leaves the foreground, so every way back has to call
     * startCamera again, as onRestart does.
     */
    override fun onStop() {
        isResume = false
        LogUtils.e("onStop")
        scan_view.stopCamera()
        super.onStop()
    }

    override fun onViewReady() {
        super.onViewReady()
        setStatusBarColor(Color.parseColor("#222222"), false)
        // The delegate and barcode type are set before any startCamera call, so results reach this
        // activity and every barcode format is accepted.
        scan_view.setDelegate(this)
        scan_view.setType(BarcodeType.ALL, null)
        // Runtime permission is requested only on API 23 and above; on older versions the camera
        // starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission()) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        } else {
            startCamera()
        }
    }
}
