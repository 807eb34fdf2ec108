/*
 * Collects a name, an ID card number and photos of both sides of the card, then creates a new
 * record or updates the one whose id was passed in. Each photo, from the camera or from storage,
 * is copied to the external cache and uploaded as soon as it is chosen. The URL that comes back is
 * kept per side in frontImgUrl or backImgUrl, while a PicturePickerBean tracks that upload's
 * state. Saving submits at once when both URLs exist; otherwise it sets submitOnUploadDone and
 * lets the end of each pending upload run the check again. In edit mode the stored record fills
 * the form, and its URLs count as already uploaded.
 */
package com.melbenix.shop.ui.activity.clearance

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.PicturePickerBean
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import app.network.NetworkManager
import app.network.upload.DefProcessObserver
import app.prefs.FileUriHelper
import app.prefs.FileUtils
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.KeyboardUtil
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import app.image.glide.ImageRequests
import kotlinx.android.synthetic.main.activity_add_clearance.*
import java.io.File

class AddClearanceActivity : BaseActivity() {
    companion object {
        /**
         * Each side has its own request code for picking, capturing and the camera permission, so
         * a result shows which side it belongs to; all six values differ.
         */
        const val PICK_FRONT_IMAGE_REQUEST_CODE = 2100
        const val PICK_BACK_IMAGE_REQUEST_CODE = 2101

        const val CAPTURE_FRONT_IMAGE_REQUEST_CODE = 2102
        const val CAPTURE_BACK_IMAGE_REQUEST_CODE = 2103

        const val CAMERA_REQUEST_PERMISSION_CODE_FOR_FRONT = 2124
        const val CAMERA_REQUEST_PERMISSION_CODE_FOR_BACK = 2125

        /**
         * A null or empty id opens the screen in create mode; any other id makes it load and
         * update that record.
         */
        fun start(context: Context, id: String? = null) {
            context.startActivity(Intent(context, AddClearanceActivity::class.java)
                .putExtra("id", id))
        }
    }

    private val id by lazy { mBundle?.getString("id") }
    /**
     * The picture chosen on this screen for each side, or null when none was chosen and only a
     * loaded URL, if any, is in use.
     */
    private var backPicturePickerBean : PicturePickerBean? = null
    private var frontPicturePickerBean : PicturePickerBean? = null
    private val uploadLoading by lazy {
        LoadingDialogUtil.createLoadingDialog(mContext, "正在上传图片")
    }
    /**
     * Remote URL of each side; null or empty means that side still needs an upload. The start
     * value "" counts as not uploaded.
     */
    private var frontImgUrl: String? = ""
    private var backImgUrl: String? = ""

    /**
     * Checks run in order: name, number, front photo, back photo, and each stops at the first gap.
     * A side passes when it has either a chosen picture or a URL, even one whose upload has not
     * finished yet. Example: when editing, the front URL is loaded and the back is re-picked and
     * still uploading; the back is not restarted because isUploading is true, and its successful
     * onEnd calls this again, now with both URLs, so submit runs.
     */
    private fun checkUploadAndSubmit() {
        val nameStr = et_name.text
        if (nameStr.isEmpty()) {
            ToastUtils.showToast("请填写您的姓名")
            KeyboardUtil.showKeyboard(et_name)
            return
        }

        val idCardNumber = et_num.text
        if (idCardNumber.isEmpty()) {
            ToastUtils.showToast("请填写正确的身份证号码")
            KeyboardUtil.showKeyboard(et_num)
            return
        }

        if (frontPicturePickerBean == null && frontImgUrl.isNullOrEmpty()) {
            ToastUtils.showToast("请上传身份证人像面")
            return
        }

        if (backPicturePickerBean == null && backImgUrl.isNullOrEmpty()) {
            ToastUtils.showToast("请上传身份证国徽面")
            return
        }
        KeyboardUtil.hideKeyboard(this)

        if (!frontImgUrl.isNullOrEmpty() && !backImgUrl.isNullOrEmpty()) {
            submit()
        } else {
            // Once set, every successful upload re-runs this check through onEnd, and a failed one
            // ends the wait. The form is submitted by whichever upload ends last with both URLs
            // present.
            submitOnUploadDone = true
            uploadLoading.show()
            // A side whose upload is still running is left alone, since its own onEnd will come
            // back here.
            if (frontPicturePickerBean?.isUploading == false && frontPicturePickerBean?.isUploadingSuccess == false) {
                uploadPicture(true, frontPicturePickerBean)
            }
            if (backPicturePickerBean?.isUploading == false && backPicturePickerBean?.isUploadingSuccess == false) {
                uploadPicture(false, backPicturePickerBean)
            }

        }
    }


    /**
     * img may be a Uri or a URL string. Both listener methods return false, so Glide still puts
     * the image into the view itself. A loaded image hides that side's placeholder layout;
     * INVISIBLE keeps the space it takes up.
     */
    private fun loadImgIntoView(img: Any?, imageView: ImageView, isFront: Boolean) {
        ImageRequests.with(imageView).load(img).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                val layout = if (isFront) ll_front else ll_back
                layout.visibility = View.INVISIBLE
                return false
            }

        }).into(imageView)
    }

    /**
     * Clearing the side's URL makes a save wait for this new picture's upload instead of sending
     * the URL of the old one. The upload starts right away.
     */
    private fun onPickDone(isFront: Boolean, uri: Uri?) {
        val picturePickerBean = PicturePickerBean(uri)

        if (isFront) {
            frontImgUrl = null
            frontPicturePickerBean = picturePickerBean
            loadImgIntoView(uri, iv_front, isFront)
        } else {
            backImgUrl = null
            backPicturePickerBean = picturePickerBean
            loadImgIntoView(uri, iv_back, isFront)
        }
        captureUri = null
        uploadPicture(isFront, picturePickerBean)
    }

    /**
     * File that the camera app is asked to write to; it falls back as the result when the camera
     * returns no data Uri.
     */
    private var captureUri : Uri? = null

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
     * 拍照
     */
    fun pickFromCamera(isFront: Boolean) {
        // Without the camera permission, only the request is made, with the side's own code;
        // onRequestPermissionsResult calls this method again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA),
                if (isFront) CAMERA_REQUEST_PERMISSION_CODE_FOR_FRONT else CAMERA_REQUEST_PERMISSION_CODE_FOR_BACK)
                return
            }
        }


        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The time in milliseconds names a new cache file for each capture.
        captureUri = FileUriHelper.getUriForFile(mContext, File(cacheDir, System.currentTimeMillis().toString() + ".png"))
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        startActivityForResult(intent, if (isFront) CAPTURE_FRONT_IMAGE_REQUEST_CODE else CAPTURE_BACK_IMAGE_REQUEST_CODE)
    }

    /**
     * A sample image for the chosen side is shown first. Only tapping btn_know opens the source
     * menu, where item 0 is the camera and item 1 is storage. The button's listener is set again
     * on each call, so it always acts for the side that was tapped last.
     */
    private fun pickImg(isFront: Boolean) {
        KeyboardUtil.hideKeyboard(this)
        iv_tip.setImageResource(if (isFront) R.mipmap.id_img_upload_rxm else R.mipmap.id_img_upload_ghm)
        view_tip.visibility = View.VISIBLE
        btn_know.setOnClickListener {
            view_tip.visibility = View.GONE
            BottomSheetMenuDialog.Builder<String>(mContext).setItems(arrayOf("拍照", "从手机相册上传")) { dialog, which ->
                if (which == 0) {
                    pickFromCamera(isFront)
                } else if (which == 1) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    // 设置多选
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    // Several files may be picked, but onActivityResult uses only the first.
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    startActivityForResult(intent, if (isFront) PICK_FRONT_IMAGE_REQUEST_CODE else PICK_BACK_IMAGE_REQUEST_CODE)
                }
                dialog.dismiss()
            }.show()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_clearance
    }
    private var submitOnUploadDone = false
    /**
     * Without an id a record is added, otherwise the record with that id is updated. The callback
     * shows the response's message and closes the screen.
     */
    private fun submit() {
        uploadLoading.dismiss()
        if (id.isNullOrEmpty()) {
            NetworkManager.clearanceApi().addClearance(et_name.text.toString(), et_num.text.toString(), frontImgUrl, backImgUrl).compose(getObservableTransformer()).subscribeDefWithResult(mContext) { _, response ->
                ToastUtils.showToast(response?.errorMessage)
                finish()
            }
        } else {
            NetworkManager.clearanceApi().updateClearance(id, et_name.text.toString(), et_num.text.toString(), frontImgUrl, backImgUrl).compose(getObservableTransformer()).subscribeDefWithResult(mContext) { _, response ->
                ToastUtils.showToast(response?.errorMessage)
                finish()
            }
        }

    }

    /**
     * sourceUri must be non-null. Only the last path part of the document's name is kept; an empty
     * name, "." or ".." is replaced by a millisecond timestamp with ".jpg". The content is copied
     * into externalCacheDir, and that copy is uploaded. isUploading is set before the request and
     * cleared in onEnd.
     */
    private fun uploadPicture(isFront: Boolean, picturePickerBean: PicturePickerBean?) {
        if (picturePickerBean == null) return

        val documentFile = DocumentFile.fromSingleUri(mContext, picturePickerBean.sourceUri!!)
        var nameWithPostfix = documentFile?.name?.let { File(it).name }
        if (nameWithPostfix.isNullOrEmpty() || nameWithPostfix == "." || nameWithPostfix == "..") {
            nameWithPostfix = System.currentTimeMillis().toString() + ".jpg"
        }
        val file = File(externalCacheDir, nameWithPostfix)
        FileUtils.copyStreamToFile(contentResolver.openInputStream(picturePickerBean.sourceUri!!), file)
        picturePickerBean.isUploading = true
        NetworkManager.upload(file).compose(getObservableTransformer()).subscribe(object : DefProcessObserver<RemoteFileBean>(mContext, false, "上传中") {
            // A null response stores a null URL, which leaves the side counted as not uploaded. The
            // upload of a picture that was replaced meanwhile leaves the side's URL alone.
            override fun onSuccess(bean: RemoteFileBean?) {
                if (isFront && picturePickerBean === frontPicturePickerBean) {
                    frontImgUrl = bean?.fileUrl
                } else if (!isFront && picturePickerBean === backPicturePickerBean) {
                    backImgUrl = bean?.fileUrl
                }

                // The bean keeps the result even when its side has been replaced.
                picturePickerBean.accessoryId = bean?.id
                picturePickerBean.remoteUrl = bean?.fileUrl


            }

            // While a save is waiting, a failed upload ends the wait and closes the loading
            // dialog; a finished one runs the checks again, which submit once both URLs are
            // present.
            override fun onEnd(success: Boolean) {
                super.onEnd(success)
                picturePickerBean.isUploading = false
                if (submitOnUploadDone && !success) {
                    submitOnUploadDone = false
                    uploadLoading.dismiss()
                } else if (submitOnUploadDone) {
                    checkUploadAndSubmit()
                }
            }
        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or capture changes nothing, so the side keeps its earlier picture and
        // URL.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            PICK_FRONT_IMAGE_REQUEST_CODE -> {
                val clipData = data?.clipData
                // Several items arrive as clipData and only the first is used; a single item
                // arrives as data. If there is neither, nothing is picked.
                if ((clipData?.itemCount ?: 0) > 0) {
                    val itemAt = clipData?.getItemAt(0)
                    onPickDone(true, itemAt?.uri)
                } else {
                    data?.data?.let { onPickDone(true, it) }
                    LogUtils.d(data?.data.toString())
                }

            }

            PICK_BACK_IMAGE_REQUEST_CODE -> {
                val clipData = data?.clipData
                if ((clipData?.itemCount ?: 0) > 0) {
                    val itemAt = clipData?.getItemAt(0)
                    onPickDone(false, itemAt?.uri)
                } else {
                    data?.data?.let { onPickDone(false, it) }
                    LogUtils.d(data?.data.toString())
                }

            }

            CAPTURE_FRONT_IMAGE_REQUEST_CODE -> {
                // Some camera apps return a Uri in the result; otherwise the file set in
                // captureUri is used.
                onPickDone(true, data?.data ?: captureUri)
            }

            CAPTURE_BACK_IMAGE_REQUEST_CODE -> {
                onPickDone(false, data?.data ?: captureUri)
            }
        }
    }



    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // The image and the layout around it both open the picker for their side.
            R.id.iv_front, R.id.ll_front -> {
                pickImg(true)
            }

            R.id.iv_back, R.id.ll_back -> {
                pickImg(false)

            }

            // Tapping the tip overlay outside its button closes it without opening the menu.
            R.id.view_tip -> {
                view_tip.visibility = View.GONE
            }

            R.id.btn_save -> {
                checkUploadAndSubmit()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_PERMISSION_CODE_FOR_FRONT) {
            // The capture is retried only when the request was answered and nothing was denied.
            if (grantResults.isNotEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                pickFromCamera(true)
            }
        } else if (requestCode == CAMERA_REQUEST_PERMISSION_CODE_FOR_BACK) {
            if (grantResults.isNotEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                pickFromCamera(false)
            }
        }
    }

    /**
     * In edit mode the loaded URLs count as uploaded, so saving with no new pictures submits them
     * at once. The loaded images go through loadImgIntoView, which hides the placeholders once
     * they show.
     */
    override fun onViewReady() {
        super.onViewReady()
        if (id.isNullOrEmpty()) {
            KeyboardUtil.showKeyboard(et_name)
            topBar?.setTitle("新增清关信息")
        } else {
            topBar?.setTitle("修改清关信息")
            NetworkManager.clearanceApi().getClearance(id).compose(getObservableTransformer()).subscribeDef(mContext) {
                et_name.setText(it?.realName)
                et_num.setText(it?.idCardNum)
                frontImgUrl = it?.idFrontImg
                backImgUrl = it?.idBackImg

                loadImgIntoView(frontImgUrl, iv_front, true)
                loadImgIntoView(backImgUrl, iv_back, false)
            }
        }
        ll_front.setOnClickListener(this)
        ll_back.setOnClickListener(this)
        iv_front.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        view_tip.setOnClickListener(this)
        btn_save.setOnClickListener(this)
    }
}
