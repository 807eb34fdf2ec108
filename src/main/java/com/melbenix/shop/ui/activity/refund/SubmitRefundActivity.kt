/*
 * Collects a refund request for an order (goods, reason, description and up to three photos) and
 * sends it either as a new refund or as an update to an existing one. The mode depends on whether
 * a goods list arrived with the launch Intent. Without one, the screen loads the order detail to
 * prefill the form and later calls updateRefund. With one, it asks the server for the refund price
 * and later calls submitRefund. Photos from the camera or a content picker are copied into a cache
 * file and uploaded as soon as they are added, and submitting waits on those uploads through the
 * submitOnUploadDone flag that the upload callbacks read.
 */
package com.melbenix.shop.ui.activity.refund

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.network.upload.DefProcessObserver
import app.prefs.FileUriHelper
import app.prefs.FileUtils
import app.prefs.formatPrice
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.ActivityStack
import app.toast.KeyboardUtil
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.adapter.PicturePickerAdapter
import com.melbenix.shop.adapter.refund.SubmitRefundGoodsAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumRefundReason
import com.melbenix.shop.bean.PicturePickerBean
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.bean.SelectRefundGoodsBean
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import com.melbenix.shop.ui.dialog.RefundReasonBottomSheetDialog
import com.six.baseblock.dialog.LoadingDialog
import java.io.File

//填写退款及相关信息
class SubmitRefundActivity : BaseActivity() {
    /**
     * Content URI given to the camera as its output target. onActivityResult reads it when the
     * camera result carries no data, then clears it once the picture has been added.
     */
    private var captureUri: Uri? = null
    /**
     * Set when submit is pressed while pictures are still pending. Each upload's onEnd reads it to
     * decide whether to retry the submit or give up.
     */
    private var submitOnUploadDone: Boolean = false
    /**
     * Read from mBundle under the same key that start puts into the Intent.
     */
    private val orderId: String? by lazy { mBundle?.getString("orderId") }

    /**
     * Goods chosen for a new refund. Null or empty switches the whole screen into update mode (see
     * isFormUpdate).
     */
    private val refundGoods: ArrayList<SelectRefundGoodsBean>? by lazy {
        mBundle?.getParcelableArrayList<SelectRefundGoodsBean>(
            "refundGoods"
        )
    }

    /**
     * A single dialog shared by all pending uploads. checkUploadAndSubmit shows it, and it is
     * dismissed either when an upload fails during a submit or in submitRefund.
     */
    private val uploadLoading: LoadingDialog by lazy {
        LoadingDialogUtil.createLoadingDialog(mContext, "正在上传图片")
    }

    companion object {
        const val PICK_IMAGE_REQUEST_CODE = 1501
        const val CAPTURE_IMAGE_REQUEST_CODE = 1502
        const val CAMERA_REQUEST_PERMISSION_CODE = 1522
        /**
         * Cap on the picture list. The footer click and every branch of onActivityResult check it
         * before adding a picture.
         */
        const val PIC_COUNT_MAX = 3
        /**
         * Passing null or an empty refundGoods opens the screen in update mode rather than
         * new-refund mode.
         */
        fun start(context: Context, orderId: String?, refundGoods: ArrayList<SelectRefundGoodsBean>? = null) {
            context.startActivity(
                Intent(context, SubmitRefundActivity::class.java)
                    .putExtra("orderId", orderId)
                    .putParcelableArrayListExtra("refundGoods", refundGoods)
            )
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_submit_refund

    private val adapterGoods = SubmitRefundGoodsAdapter()
    private val adapterPic = PicturePickerAdapter()
    /**
     * Stays RR_NONE until the user picks a reason or the order detail supplies one.
     * checkUploadAndSubmit will not proceed while it is RR_NONE.
     */
    private var reasonCode: Int = EnumRefundReason.RR_NONE

    /**
     * The callback sets both the visible label and reasonCode, so the text shown and the code
     * submitted stay in step.
     */
    private val reasonDialog: RefundReasonBottomSheetDialog by lazy {
        RefundReasonBottomSheetDialog(mContext) {
            findViewById<TextView>(R.id.tv_reason).text = it.reason
            reasonCode = it.value
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv).adapter = adapterGoods
        // Update mode: the goods, pictures, description, reason and price all come from the
        // existing order detail instead of the launch extras.
        if (isFormUpdate()) {
            //编辑已有退款: 从订单详情加载
            NetworkManager.orderApi().getOrderDetail(orderId)
                .compose(getObservableTransformer())
                .subscribeDef(mContext) {
                    adapterGoods.setNewData(it?.refundProducts?.map(SelectRefundGoodsBean.Companion::create))
                    // Existing pictures have no sourceUri but already carry remoteUrl and
                    // accessoryId, so they are treated as uploaded.
                    adapterPic.setNewData(it?.listImages()?.map { m ->
                        PicturePickerBean(sourceUri = null, remoteUrl = m.fileUrl, accessoryId = m.id)
                    })
                    findViewById<EditText>(R.id.et_content).setText(it?.refundDesc)
                    // A missing refundReason falls back to RR_NONE, which makes the user choose a
                    // reason again before submitting.
                    reasonCode = it?.refundReason ?: EnumRefundReason.RR_NONE
                    findViewById<TextView>(R.id.tv_reason).text = EnumRefundReason.getString(reasonCode)
                    findViewById<TextView>(R.id.tv_refund_money).text = formatPrice(it?.refundPrice)
                }
        } else {
            adapterGoods.setNewData(refundGoods)
            // The price request uses refund info computed from the goods set on the line above, so
            // setNewData must run first.
            NetworkManager.refundApi().getRefundPrice(orderId, adapterGoods.getRefundInfo())
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext) { it, _ ->
                    findViewById<TextView>(R.id.tv_refund_money).text = formatPrice(it?.refundPrice)
                }
        }
        findViewById<RecyclerView>(R.id.rv_pic).layoutManager = GridLayoutManager(mContext, 4)
        findViewById<RecyclerView>(R.id.rv_pic).adapter = adapterPic
        // The footer flows as the last grid cell and acts as the add-picture button.
        adapterPic.setFooterViewAsFlow(true)
        val addPicFooter: View =
            LayoutInflater.from(mContext).inflate(R.layout.item_add_pic, findViewById(R.id.rv_pic), false)
        addPicFooter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Example: with three pictures already added, 3 >= 3, so a toast is shown and the
                // source menu never opens.
                if (adapterPic.data.size >= PIC_COUNT_MAX) {
                    ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                    return
                }
                BottomSheetMenuDialog.Builder<String>(mContext)
                    .setItems(arrayOf("拍照", "从手机相册上传")) { dialog, which ->
                        when (which) {
                            // Choosing the camera may first trigger a permission request instead
                            // of opening the camera.
                            0 -> pickFromCamera()
                            1 -> {
                                val intent = Intent(Intent.ACTION_GET_CONTENT)
                                intent.type = "image/*"
                                intent.addCategory(Intent.CATEGORY_OPENABLE)
                                // Multiple selection is allowed here. onActivityResult stops
                                // adding once the cap is reached.
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
                            }
                        }
                        dialog.dismiss()
                    }.show()
            }
        })
        adapterPic.setFooterView(addPicFooter)
        findViewById<TextView>(R.id.tv_reason).setOnClickListener(this)
        findViewById<Button>(R.id.btn_submit).setOnClickListener(this)
    }

    /**
     * Runs both from the submit button and from each successful upload's onEnd. With
     * submitOnUploadDone set, the last upload to finish is the one that reaches submitRefund.
     */
    private fun checkUploadAndSubmit() {
        if (reasonCode == EnumRefundReason.RR_NONE) {
            ToastUtils.showToast("请选择退货原因")
            return
        }
        KeyboardUtil.hideKeyboard(this)
        // When the adapter reports every upload done, the refund is sent at once. Otherwise the
        // submit is deferred until the uploads finish.
        if (adapterPic.isPictureUploadDone()) {
            submitRefund()
        } else {
            // Once set, every later successful upload re-runs the whole check; a failed one clears it.
            submitOnUploadDone = true
            // Re-sends whatever the adapter lists as failed. Each re-send finishes in onEnd, which
            // runs this check again.
            adapterPic.listUploadFailItem().forEach { picturePickerBean ->
                uploadPicture(picturePickerBean)
            }
            uploadLoading.show()
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_reason -> {
                // Prevents a second show() while the reason sheet is already open.
                if (!reasonDialog.isShowing) {
                    reasonDialog.show()
                }
            }

            R.id.btn_submit -> {
                checkUploadAndSubmit()
            }

        }
    }

    private fun pickFromCamera() {
        // Before M, the camera permission is granted at install. If it is not granted,
        // onRequestPermissionsResult calls this method again after the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_PERMISSION_CODE)
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The image file is named after the current time in cacheDir. FileUriHelper turns it
            // into a URI that the camera app can write to.
            captureUri =
                FileUriHelper.getUriForFile(mContext, File(cacheDir, "${System.currentTimeMillis()}.png"))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE)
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

    private fun isFormUpdate(): Boolean {
        // No preselected goods means an existing refund is being edited, not a new one created.
        return refundGoods.isNullOrEmpty()
    }

    //编辑或者提交
    private fun submitRefund() {
        // The update call sends no goods list, because the goods of an existing refund are not
        // changed here.
        if (isFormUpdate()) {
            NetworkManager.refundApi().updateRefund(
                orderId,
                reasonCode,
                findViewById<EditText>(R.id.et_content).text.toString(),
                adapterPic.getImgsJson()
            ).compose(getObservableTransformer())
                .subscribeDefWithResult(mContext) { _, resp ->
                    ToastUtils.showToast(resp?.errorMessage)
                    // Closes the goods picker and the order detail screens before opening the
                    // refund detail, so pressing back does not return to them.
                    ActivityStack.finishActivity(SelectRefundGoodsActivity::class.java)
                    ActivityStack.finishActivity(OrderDetailActivity::class.java)
                    RefundDetailActivity.start(mContext, orderId)
                    finish()
                }
        } else {
            NetworkManager.refundApi().submitRefund(
                orderId,
                adapterGoods.getRefundInfo(),
                reasonCode,
                findViewById<EditText>(R.id.et_content).text.toString(),
                adapterPic.getImgsJson()
            ).compose(getObservableTransformer())
                .subscribeDefWithResult(mContext) { _, resp ->
                    ToastUtils.showToast(resp?.errorMessage)
                    ActivityStack.finishActivity(SelectRefundGoodsActivity::class.java)
                    ActivityStack.finishActivity(OrderDetailActivity::class.java)
                    RefundDetailActivity.start(mContext, orderId)
                    finish()
                }
        }
        // Runs as soon as either request has been issued, not when its response arrives.
        uploadLoading.dismiss()
    }

    private fun uploadPicture(picture: PicturePickerBean?) {
        if (picture == null) {
            return
        }
        val sourceUri = picture.sourceUri
        val documentFile = DocumentFile.fromSingleUri(mContext, sourceUri!!)
        // The picked content is copied into externalCacheDir under the name from cacheFileName,
        // and that local copy is what gets uploaded.
        val storeFile = File(
            externalCacheDir,
            cacheFileName(documentFile?.name)
        )
        FileUtils.copyStreamToFile(mContext.contentResolver.openInputStream(sourceUri), storeFile)
        // Marked as uploading before the request starts, so the item counts as pending until onEnd
        // clears it.
        picture.isUploading = true
        NetworkManager.upload(storeFile)
            .compose(getObservableTransformer())
            .subscribe(object : DefProcessObserver<RemoteFileBean>(mContext, false, "上传中") {
                override fun onSuccess(bean: RemoteFileBean?) {
                    // Stores the server id and URL on the same bean object the adapter holds,
                    // which marks this picture as uploaded.
                    picture.accessoryId = bean?.id
                    picture.remoteUrl = bean?.fileUrl
                }

                // Runs whether the upload succeeded or failed, so uploading is always cleared. A
                // failed item stays without a remote id, and its failure ends the wait for submit.
                override fun onEnd(success: Boolean) {
                    super.onEnd(success)
                    picture.isUploading = false
                    if (submitOnUploadDone && !success) {
                        submitOnUploadDone = false
                        uploadLoading.dismiss()
                    } else if (submitOnUploadDone) {
                        checkUploadAndSubmit()
                    }
                }
            })
    }

    private fun cacheFileName(displayName: String?): String {
        // File(it).name keeps only the last path segment, so a display name like "a/b.jpg" becomes
        // "b.jpg". An empty name, ".", or ".." falls back to a time-based .jpg name.
        val name = displayName?.let { File(it).name }
        return if (name.isNullOrEmpty() || name == "." || name == "..") {
            "${System.currentTimeMillis()}.jpg"
        } else {
            name
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the picture list untouched.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PICK_IMAGE_REQUEST_CODE -> {
                    // A multi-select result arrives in clipData and a single pick in data. data is
                    // read only when clipData is empty, as pickers may fill both with one image.
                    val clip = data?.clipData
                    var count = clip?.itemCount ?: 0
                    // Example: with one picture already present and four selected, items 0 and 1
                    // are added and uploaded. At i = 2 the size is 3, so the method returns with a
                    // toast and the rest are dropped.
                    for (i in 0 until count) {
                        if (adapterPic.data.size >= PIC_COUNT_MAX) {
                            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                            return
                        }
                        val item = clip?.getItemAt(i)
                        val newPic = PicturePickerBean(item?.uri)
                        adapterPic.addData(newPic)
                        uploadPicture(newPic)
                    }

                    if (data?.data != null && count == 0) {
                        if (adapterPic.data.size >= PIC_COUNT_MAX) {
                            ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                            return
                        }
                        val newPic = PicturePickerBean(data.data)
                        adapterPic.addData(newPic)
                        uploadPicture(newPic)
                    }
                    // Logs only the single-pick URI, which is null for pure multi-select results.
                    LogUtils.d("${data?.data}")
                }
                CAPTURE_IMAGE_REQUEST_CODE -> {
                    // Camera apps given EXTRA_OUTPUT may return no data, so the saved captureUri
                    // is used as a fallback.
                    val newPic = PicturePickerBean(data?.data ?: captureUri)
                    if (adapterPic.data.size >= PIC_COUNT_MAX) {
                        ToastUtils.showToast("最多可选取${PIC_COUNT_MAX}张图片")
                        return
                    }
                    adapterPic.addData(newPic)
                    // Cleared so that a later camera result cannot reuse this URI.
                    captureUri = null
                    uploadPicture(newPic)
                }
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera request code is handled here. When every permission is granted,
        // pickFromCamera runs again and now passes its permission check.
        if (requestCode == CAMERA_REQUEST_PERMISSION_CODE) {
            // An interrupted request (no results) or any denial ends silently without opening
            // the camera.
            if (grantResults.isEmpty()) {
                return
            }
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    return
                }
            }
            pickFromCamera()
        }
    }
}
