/*
 * Collects a contact string, a problem description and up to three pictures, then submits them as
 * feedback. Pictures arrive from the camera or the system picker through onActivityResult. Each
 * added picture is copied into the external cache and uploaded at once, and uploadPicture records
 * the returned id and url on its PicturePickerBean. Sending checks both text fields and submits
 * only once the adapter reports all uploads done. Otherwise it sets submitOnUploadDone, uploads
 * again the items the adapter lists as failed, and lets each upload's onEnd rerun the check.
 */
package com.melbenix.shop.ui.activity.help

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import app.toast.KeyboardUtil
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import app.network.NetworkManager
import app.network.upload.DefProcessObserver
import app.prefs.FileUriHelper
import app.prefs.FileUtils
import app.prefs.subscribeDefWithResult
import com.melbenix.shop.R
import com.melbenix.shop.adapter.PicturePickerAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.PicturePickerBean
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import com.six.baseblock.dialog.LoadingDialog
import kotlinx.android.synthetic.main.activity_feedback.*
import java.io.File

class FeedbackActivity : BaseActivity() {

    /**
     * Created on first use and shared by the waiting path in checkUploadAndSubmit and the
     * dismissals in submitFeedBack and onEnd.
     */
    private val uploadLoading: LoadingDialog by lazy {
        LoadingDialogUtil.createLoadingDialog(mContext, "正在上传图片")
    }

    private val adapter = PicturePickerAdapter()
    /**
     * The Uri the camera writes to through EXTRA_OUTPUT; set in pickFromCamera and cleared once a
     * capture has been added to the adapter.
     */
    private var captureUri: Uri? = null
    /**
     * True while a send waits for uploads; set in checkUploadAndSubmit and reset in onEnd only
     * when an upload fails.
     */
    private var submitOnUploadDone = false

    companion object {
        const val PICK_IMAGE_REQUEST_CODE = 1401
        const val CAPTURE_IMAGE_REQUEST_CODE = 1402
        /**
         * Upper bound on adapter.data.size, checked before every add: in the footer click and in
         * each result branch.
         */
        const val PIC_COUNT_MAX = 3

        /**
         * 相机权限的请求码
         */
        const val CAMERA_REQUEST_PERMISSION_CODE = 1422

        fun start(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = GridLayoutManager(mContext, 4)
        rv.adapter = adapter
        adapter.setFooterViewAsFlow(true)
        val footer =
            LayoutInflater.from(mContext).inflate(R.layout.item_add_pic, rv, false)
        // The footer acts as the add button; with 3 pictures already present it shows a toast
        // instead of the menu.
        footer.setOnClickListener {
            if (adapter.data.size >= PIC_COUNT_MAX) {
                ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                return@setOnClickListener
            }
            BottomSheetMenuDialog.Builder<String>(mContext)
                .setItems(arrayOf("拍照", "从手机相册上传")) { dialog: DialogInterface, which: Int ->
                    when (which) {
                        // which is the index into the items array, so 0 is the first entry
                        // (camera) and 1 the second (album).
                        0 -> {
                            //拍照
                            pickFromCamera()
                        }
                        1 -> {
                            //从手机相册上传
                            val intent = Intent()
                            intent.type = "image/*"
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.action = Intent.ACTION_GET_CONTENT
                            // Several Uris may come back in clipData; the intent carries no count,
                            // so the limit is applied per item in onActivityResult.
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
                        }
                    }
                    dialog.dismiss()
                }
                .show()
        }
        adapter.setFooterView(footer)
        btn_send.setOnClickListener(this)
        KeyboardUtil.showKeyboard(et_phone)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btn_send -> {
                checkUploadAndSubmit()
            }
        }
    }

    /**
     * 检测图片上传状态并提交信息
     */
    private fun checkUploadAndSubmit() {
        // The contact field is checked first, so with both fields empty only its prompt shows and
        // it takes the keyboard.
        if (et_phone.text.isEmpty()) {
            ToastUtils.showToast("请填写您的联系方式")
            KeyboardUtil.showKeyboard(et_phone)
            return
        }
        if (et_content.text.isEmpty()) {
            ToastUtils.showToast("请填写您遇到的具体问题")
            KeyboardUtil.showKeyboard(et_content)
            return
        }
        KeyboardUtil.hideKeyboard(this)
        if (adapter.isPictureUploadDone()) {
            submitFeedBack()
        } else {
            //图片未完全上传
            //上传完成后重新检测
            submitOnUploadDone = true
            // Only the items the adapter lists as failed are uploaded again; each upload's onEnd
            // then calls this method again while submitOnUploadDone is true.
            val list = adapter.listUploadFailItem()
            for (item in list) {
                uploadPicture(item)
            }
            uploadLoading.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_PERMISSION_CODE) {
            //请求照相申请结果回调
            var isAllGranted = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                // One denial stops the camera from opening.
                if (grantResult != PackageManager.PERMISSION_DENIED) continue
                isAllGranted = false
                break
            }
            if (isAllGranted)
                pickFromCamera()
            else
                return
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PICK_IMAGE_REQUEST_CODE -> {
                    //选择文件请求结果
                    val count = data?.clipData?.itemCount ?: 0
                    for (index in 0 until count) {
                        // Checked before each item: with 2 pictures present and 3 picked, the
                        // first is added and uploaded, and the second shows the toast and drops
                        // the rest.
                        if (adapter.data.size >= PIC_COUNT_MAX) {
                            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                            return
                        }
                        val uri = data?.clipData?.getItemAt(index)?.uri
                        val item = PicturePickerBean(uri)
                        adapter.addData(item)
                        uploadPicture(item)
                    }
                    // Pickers that fill both clipData and data are read from clipData alone.
                    if (data?.data != null && count == 0) {
                        if (adapter.data.size >= PIC_COUNT_MAX) {
                            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                            return
                        }
                        val item = PicturePickerBean(data.data)
                        adapter.addData(item)
                        uploadPicture(item)
                    }
                    LogUtils.d(data?.data.toString())
                }
                CAPTURE_IMAGE_REQUEST_CODE -> {
                    // With EXTRA_OUTPUT set, the camera may return no data Uri, so the Uri
                    // prepared in pickFromCamera is used instead.
                    val uri = data?.data ?: captureUri
                    val item = PicturePickerBean(uri)
                    // The item is built before the limit check; a capture beyond the limit is
                    // dropped and captureUri stays set.
                    if (adapter.data.size >= PIC_COUNT_MAX) {
                        ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                        return
                    }
                    adapter.addData(item)
                    captureUri = null
                    uploadPicture(item)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept for a camera result that arrives after the activity was recreated.
        outState.putParcelable("captureUri", captureUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        captureUri = savedInstanceState.getParcelable("captureUri")
    }

    /**
     * 调用相机拍照，缺少相机权限时先申请权限
     */
    private fun pickFromCamera() {
        // Below API 23 the permission is granted at install, so a runtime check and request only
        // happen from M on; a grant comes back through onRequestPermissionsResult into this
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.CAMERA
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_PERMISSION_CODE
            )
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Each capture gets a new timestamp-named file in cacheDir, which FileUriHelper turns
            // into the Uri handed to the camera.
            captureUri = FileUriHelper
                .getUriForFile(mContext, File(cacheDir, "${System.currentTimeMillis()}.png"))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE)
        }
    }

    /**
     * 提交反馈信息
     */
    private fun submitFeedBack() {
        // Sends the contact, the description and the adapter's image JSON; on a result a dialog
        // that can't be cancelled shows the server message, or a default one, and its button
        // finishes the activity.
        NetworkManager.helpCenterApi()
            .submitFeedback(et_phone.text.toString(), et_content.text.toString(), adapter.getImgsJson())
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { _: Any?, response: BaseResponse<Any>? ->
                AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setMessage(response?.message ?: "提交成功")
                    .setCancelable(false)
                    .setPositiveButton("确定") { _: DialogInterface?, _: Int ->
                        finish()
                    }
                    .show()
            }
        uploadLoading.dismiss()
    }

    /**
     * 上传文件到远程
     */
    private fun uploadPicture(item: PicturePickerBean?) {
        // A null item is ignored without any upload.
        item ?: return
        val uri = item.sourceUri!!
        // Uses the document's display name, cut by File(it).name to its last segment: "a/b.png"
        // becomes "b.png". An empty name, ".", ".." or no name at all falls back to a timestamp
        // name such as "1700000000000.jpg".
        val fileName =
            DocumentFile.fromSingleUri(mContext, uri)?.name
                    ?.let { File(it).name }
                    ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                    ?: "${System.currentTimeMillis()}.jpg"
        // Two pictures with the same display name map to the same file in externalCacheDir.
        val file = File(externalCacheDir, fileName)
        FileUtils.copyStreamToFile(mContext.contentResolver.openInputStream(uri), file)
        // Stays true from before the request until onEnd, whatever the outcome.
        item.isUploading = true
        NetworkManager.upload(file).compose(getObservableTransformer())
            .subscribe(object :
                DefProcessObserver<RemoteFileBean>(mContext, false, "上传中") {
                override fun onSuccess(bean: RemoteFileBean?) {
                    // Both fields stay null when the response carries no bean.
                    item.accessoryId = bean?.id
                    item.remoteUrl = bean?.fileUrl
                }

                // success tells the two branches below apart; isUploading is cleared first, so a
                // rerun of checkUploadAndSubmit sees this item as finished.
                override fun onEnd(success: Boolean) {
                    super.onEnd(success)
                    item.isUploading = false
                    // After a success the check repeats until isPictureUploadDone() holds; a
                    // failure ends the wait, and sending again retries it.
                    if (submitOnUploadDone && !success) {
                        submitOnUploadDone = false
                        uploadLoading.dismiss()
                    } else if (submitOnUploadDone)
                        checkUploadAndSubmit()
                }
            })
    }
}
