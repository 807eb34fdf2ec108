/*
 * Lets the user write an appraisal for each product of an order and attach up to PIC_COUNT_MAX
 * pictures to each one, taken with the camera or picked from local documents. onViewReady loads
 * the order detail into the adapter, one item per product. Each picture starts uploading as soon
 * as it is added. The top bar's right text action submits the appraisal once every upload has
 * finished. picturePickerPosition carries the target item from the menu, through the permission
 * request, to the activity result, and is -1 when no pick is pending.
 */
package com.melbenix.shop.ui.activity.appraisal

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.network.upload.DefProcessObserver
import app.prefs.FileUriHelper
import app.prefs.FileUtils
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.adapter.AddAppraisalAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.AddAppraisalBean
import com.melbenix.shop.bean.PicturePickerBean
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_add_appraisal.*
import java.io.File

class AddAppraisalActivity : BaseActivity() {

    /**
     * Read lazily from mBundle under the same "orderId" key that start() puts on the intent; stays
     * null when nothing is stored there.
     */
    private val orderId by lazy {
        mBundle?.getString("orderId")
    }

    /**
     * A single dialog instance is reused: it is shown while waiting for uploads and dismissed by
     * submitAppraisal or by a failed upload.
     */
    private val uploadLoading by lazy {
        LoadingDialogUtil.createLoadingDialog(mContext, "正在上传图片")
    }

    private val adapter = AddAppraisalAdapter { adapter, position ->
        if (picturePickerPosition != -1)
            return@AddAppraisalAdapter
        val goods = adapter.getItem(position)
        val size = goods?.pictures?.size ?: 0
        // An item that already holds 9 pictures gets only the toast, and no menu opens.
        if (size >= PIC_COUNT_MAX) {
            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
            return@AddAppraisalAdapter
        }

        // Stored before the menu opens so that the later camera or picker result is added to this
        // item.
        picturePickerPosition = position

        // The order of the entries matches the which indexes below: 0 is the camera and 1 is the
        // document picker.
        val itemContent = arrayOf("拍照", "从手机相册上传")
        BottomSheetMenuDialog.Builder<String>(mContext)
            .setItems(itemContent) { dialog, which ->
                when (which) {
                    0 -> pickFromCamera()
                    1 -> {
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.type = "image/*"
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        // With multiple selection, the chosen pictures may come back in clipData
                        // or, for a single one, in data; onActivityResult reads both.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                        startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
                    }
                }
                // Choosing an entry keeps picturePickerPosition set; only the cancel listener
                // clears it here.
                dialog.dismiss()
            }
            .setCancelListener("取消") { _, _ ->
                picturePickerPosition = -1
            }
            .show()

    }

    /**
     * -1 means no pick is pending; any other value is the adapter position the next picture is
     * added to.
     */
    private var picturePickerPosition = -1

    override fun getLayoutId(): Int {
        return R.layout.activity_add_appraisal
    }

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        NetworkManager.orderApi().getOrderDetail(orderId)
            .compose(getObservableTransformer())
            .subscribeDef(mContext) {
            // Each product becomes one AddAppraisalBean; a null response gives a null list to
            // setNewData.
            val list = it?.products?.map { goods ->
                AddAppraisalBean.fromGoods(goods)
            }
            adapter.setNewData(list)
        }
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when(action){
            TopBar.Action.ACTION_RIGHT_TEXT -> checkUploadAndSubmit()
            else->{
                // do nothing
            }
        }
    }

    // set while waiting for pending uploads; each successful upload retries the submit, a failed
    // one ends the wait
    private var submitOnUploadDone = false
    private fun checkUploadAndSubmit(){
        // When the adapter reports every upload done, the wait flag is cleared and the appraisal
        // is sent at once.
        if(adapter.isPictureUploadDone()){
            submitOnUploadDone = false
            submitAppraisal()
        }else{
            submitOnUploadDone = true
            // Re-uploads the failed pictures of each item the adapter reports as failed. Each
            // finished upload then calls back here through submitOnUploadDone.
            adapter.listUploadFailItem()
                .forEach { bean ->
                    bean.pictures.filter { !it.isUploading && !it.isUploadingSuccess }.forEach{
                        // The filter skips pictures that are in flight or already uploaded, so no
                        // picture is uploaded twice.
                        uploadPicture(it)
                    }
                }

            // Called again on each retry, while the same dialog may still be showing.
            uploadLoading.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK falls straight through to the position reset at the end.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                PICK_IMAGE_REQUEST_CODE -> {
                    val clipData = data?.clipData
                    val itemCount = clipData?.itemCount ?: 0
                    for (i in 0 until itemCount) {
                        // The cap is checked before every add. For example, with 7 pictures and 4
                        // chosen, two are added (sizes 8 and 9), the third hits 9 and shows the
                        // toast, and the rest are dropped.
                        val size = adapter.getItem(picturePickerPosition)?.pictures?.size ?: 0
                        if (size >= PIC_COUNT_MAX) {
                            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                            adapter.notifyItemChanged(picturePickerPosition)
                            picturePickerPosition = -1
                            return
                        }
                        val uri = clipData?.getItemAt(i)?.uri
                        val bean = PicturePickerBean(uri)
                        adapter.getItem(picturePickerPosition)?.pictures?.add(bean)
                        // Uploading starts per picture right away; the item is redrawn once, after
                        // the loop.
                        uploadPicture(bean)
                    }
                    // A single selection arrives in data rather than clipData, so the cap is
                    // checked again here. Pickers that fill both are read from clipData alone.
                    data?.data?.takeIf { itemCount == 0 }?.let { picUri ->
                        val size = adapter.getItem(picturePickerPosition)?.pictures?.size ?: 0
                        if (size >= PIC_COUNT_MAX) {
                            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                            adapter.notifyItemChanged(picturePickerPosition)
                            picturePickerPosition = -1
                            return
                        }
                        val bean = PicturePickerBean(picUri)
                        adapter.getItem(picturePickerPosition)?.pictures?.add(bean)
                        uploadPicture(bean)
                    }
                    // One refresh covers every picture added from either clipData or data.
                    adapter.notifyItemChanged(picturePickerPosition)

                    LogUtils.d(data?.data.toString())
                }

                CAPTURE_IMAGE_REQUEST_CODE -> {
                    // With EXTRA_OUTPUT set, the camera may return no data. The photo is then at
                    // the URI created in pickFromCamera.
                    val uri = data?.data ?: captureUri
                    // The bean is built before the cap check, but it is only added and uploaded if
                    // there is room.
                    val bean = PicturePickerBean(uri)
                    val size = adapter.getItem(picturePickerPosition)?.pictures?.size ?: 0
                    if (size >= PIC_COUNT_MAX) {
                        ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                        adapter.notifyItemChanged(picturePickerPosition)
                        picturePickerPosition = -1
                        return
                    }
                    adapter.getItem(picturePickerPosition)?.pictures?.add(bean)
                    // Cleared once used, so a later capture without data cannot fall back to this
                    // photo's URI.
                    captureUri = null
                    adapter.notifyItemChanged(picturePickerPosition)
                    uploadPicture(bean)
                }
            }
        }
        // Reached on every result, a cancelled one too. The early returns above reset the
        // position themselves.
        picturePickerPosition = -1
    }

    /**
     * Set by pickFromCamera just before the camera starts, and read when its result arrives.
     */
    private var captureUri: Uri? = null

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
     * Without the camera permission, this only requests it and returns; onRequestPermissionsResult
     * calls this again when access is granted, and picturePickerPosition stays set meanwhile.
     */
    private fun pickFromCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            this.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_PERMISSION_CODE)
        } else {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The photo file is named from the current time in milliseconds; FileUriHelper turns
            // it into the URI the camera writes to.
            captureUri = FileUriHelper.getUriForFile(
                mContext,
                File(cacheDir, "${System.currentTimeMillis()}.png")
            )
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            startActivityForResult(cameraIntent, CAPTURE_IMAGE_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (CAMERA_REQUEST_PERMISSION_CODE == requestCode) {
            // An empty grantResults, as for an interrupted request, counts as not permitted.
            var permitted = grantResults.isNotEmpty()
            for (i in grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    permitted = false
                    break
                }
            }
            // Retries the capture only if the request was answered and nothing was denied;
            // otherwise the picker position is released.
            if (permitted) {
                pickFromCamera()
            } else {
                picturePickerPosition = -1
            }
        }
    }

    private fun submitAppraisal() {
        // Dismissed here because this is reached from checkUploadAndSubmit, possibly while the
        // upload dialog is still showing.
        uploadLoading.dismiss()
        NetworkManager.appraisalApi().appraisal(orderId, adapter.getCommentInfo())
            .compose(getObservableTransformer())
            .subscribeDefWithResult(
            context = mContext
        ) { bean, result ->
            ToastUtils.showToast(result?.errorMessage)
            finish()
        }
        // Logged after the request is issued; the response arrives later, asynchronously.
        LogUtils.json(adapter.getCommentInfo())
    }

    /**
     * Copies the picked content into externalCacheDir under a derived name, then uploads that
     * copy. A null picture is ignored.
     */
    private fun uploadPicture(picture: PicturePickerBean?) {
        if (picture == null) return
        val uri = picture.sourceUri
        val documentFile = DocumentFile.fromSingleUri(mContext, uri!!)
        // File(it).name keeps only the last path segment, so a name like "a/b.jpg" becomes "b.jpg"
        // and the copy stays directly in externalCacheDir; an empty name, "." or ".." falls back
        // to a timestamp ending in .jpg.
        val name = documentFile?.name
            ?.let { File(it).name }
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
            ?: "${System.currentTimeMillis()}.jpg"
        val file = File(externalCacheDir, name)
        // The copy is made on the calling thread before the upload request starts.
        FileUtils.copyStreamToFile(mContext.contentResolver.openInputStream(uri), file)
        // Set before the request so checkUploadAndSubmit's filter leaves this picture alone while
        // it is in flight.
        picture.isUploading = true
        NetworkManager.upload(file)
            .compose(getObservableTransformer())
            .subscribe(object : DefProcessObserver<RemoteFileBean?>(
                context = mContext,
                isShowLoading = false,
                loadingMsg = "上传中"
            ) {

                override fun onSuccess(bean: RemoteFileBean?) {
                    // The server id and URL are kept on the picture bean.
                    picture.accessoryId = bean?.id
                    picture.remoteUrl = bean?.fileUrl
                }

                override fun onEnd(success: Boolean) {
                    super.onEnd(success)
                    // Runs after success and failure alike; clearing the flag makes a failed
                    // picture eligible for re-upload by the next submit.
                    picture.isUploading = false
                    if (submitOnUploadDone && !success) {
                        // A failed upload ends the wait; submitting again retries it.
                        submitOnUploadDone = false
                        uploadLoading.dismiss()
                    } else if(submitOnUploadDone){
                        // On success, the check runs again: it submits once all uploads are done,
                        // or else re-uploads the failed pictures that are not in flight and keeps
                        // waiting.
                        checkUploadAndSubmit()
                    }
                }
            })
    }

    companion object {

        /**
         * The two activity request codes are distinct so that onActivityResult can tell the picker
         * from the camera.
         */
        const val PICK_IMAGE_REQUEST_CODE = 1201

        const val CAPTURE_IMAGE_REQUEST_CODE = 1202

        const val CAMERA_REQUEST_PERMISSION_CODE = 1322

        /**
         * The limit is per appraisal item; it is checked in the click handler and again in
         * onActivityResult for each added picture.
         */
        const val PIC_COUNT_MAX = 9

        /**
         * Puts orderId under the key the orderId property reads back.
         */
        fun start(context: Context, orderId: String?) {
            context.startActivity(
                Intent(context, AddAppraisalActivity::class.java).putExtra("orderId", orderId)
            )
        }
    }
}
