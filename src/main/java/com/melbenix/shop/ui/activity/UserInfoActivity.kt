/*
 * Shows the signed-in user's profile and lets the user change the avatar, nickname, sex and
 * birthday. onViewReady loads the profile from the mine API and routes taps on the four rows to
 * onClick, which opens a menu, a date picker or the nickname screen. The avatar and nickname flows
 * leave through startActivityForResult and come back in onActivityResult. For a new avatar, the
 * chosen image is copied into the external cache, uploaded, and the returned file URL is then sent
 * as a profile update. captureUri is shared between pickFromCamera and the capture result, and it
 * is saved and restored if the activity is recreated.
 */
package com.melbenix.shop.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import app.image.glide.ImageRequests
import app.network.NetworkManager
import app.network.upload.DefProcessObserver
import app.prefs.FileUriHelper
import app.prefs.FileUtils
import app.prefs.dontCareResult
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import com.melbenix.shop.ui.dialog.WheelDatePickerDialog
import kotlinx.android.synthetic.main.activity_user_info.*
import java.io.File

class UserInfoActivity : BaseActivity() {
    companion object{
        fun start(context: Context){
            // The target intent is handed to LoginActivity.checkLoginJump rather than started here
            // directly.
            LoginActivity.checkLoginJump(context, Intent(context, UserInfoActivity::class.java))
        }
        /**
         * These request codes tell the three activity results apart in onActivityResult; the
         * permission code is matched in onRequestPermissionsResult.
         */
        const val PICK_IMAGE_REQUEST_CODE = 1201
        const val CAPTURE_IMAGE_REQUEST_CODE = 1202
        const val UPDATE_NICK_REQUEST_CODE = 1203
        const val CAMERA_REQUEST_PERMISSION_CODE = 1
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    private fun getData(){
        NetworkManager.mineApi().getUserInfo()
                .compose(getObservableTransformer())
                .subscribeDef(mContext) { loginUserBean ->
                    if(!loginUserBean!!.avatar.isNullOrEmpty()){
                        ImageRequests.with(this@UserInfoActivity).load(loginUserBean.avatar)
                            .placeholder(R.mipmap.def_avatar)
                                .into(iv_avatar)
                    }

                    tv_nick.text = loginUserBean.nickname
                    tv_sex.text = loginUserBean.sexString
                    tv_user_name.text = loginUserBean.username
                    tv_birthday.text = loginUserBean.getBirthdayFormat()
                }
    }

    /**
     * Set just before the camera is launched, and read and cleared when the capture result
     * arrives; it is the fallback when the camera returns no data URI.
     */
    var captureUri: Uri? = null
    private fun pickFromCamera(){
        // On API 23 and later without CAMERA permission, the method only requests the permission
        // and returns; onRequestPermissionsResult calls it again once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_PERMISSION_CODE)
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The output file name is the current millisecond timestamp, so each capture goes to a
            // new file in cacheDir.
            captureUri = FileUriHelper.getUriForFile(mContext,File(cacheDir,"${System.currentTimeMillis()}.png"))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE)
        }
    }

    private fun uploadAvatar(uri : Uri){
        val defaultName = "${System.currentTimeMillis()}.jpg"
        // Wrapping the display name in File(...).name keeps only its last path segment, so
        // "a/b.png" becomes "b.png"; a null name falls back to the timestamped .jpg name.
        val name = File(DocumentFile.fromSingleUri(mContext, uri)?.name?: defaultName).name
        var file = File(externalCacheDir,name)
        // A name that resolves outside the cache is replaced by the timestamped name. For example,
        // the name ".." survives the step above, but File(externalCacheDir, "..").canonicalFile
        // has the cache's own parent as its parent, so the check fails and defaultName is used.
        if (file.canonicalFile.parentFile != externalCacheDir?.canonicalFile) {
            file = File(externalCacheDir, defaultName)
        }
        // The content URI is copied to a real file first because NetworkManager.upload takes a
        // File.
        FileUtils.copyStreamToFile(mContext.contentResolver.openInputStream(uri),file)
        NetworkManager.upload(file).compose(getObservableTransformer())
                .subscribe(object  : DefProcessObserver<RemoteFileBean>(mContext,true,""){
                    override fun onSuccess(bean: RemoteFileBean?) {
                        // A null bean gives a null fileUrl; the result of this update request is
                        // discarded.
                        NetworkManager.mineApi().updateUserInfo(fileUrl = bean?.fileUrl)
                                .compose(getObservableTransformer())
                                .dontCareResult()
                    }

                    override fun onEnd(isSuccess: Boolean) {
                        super.onEnd(isSuccess)
                        // The avatar view is refreshed from the local URI when the upload
                        // succeeded, whatever happens to the updateUserInfo call started in
                        // onSuccess.
                        if(isSuccess){
                            ImageRequests.with(this@UserInfoActivity)
                                    .load(uri)
                                    .placeholder(R.mipmap.def_avatar)
                                    .into(iv_avatar)
                        }
                    }
                })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked because only CAMERA is requested; a denial leaves
        // the screen unchanged.
        if (requestCode == CAMERA_REQUEST_PERMISSION_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) pickFromCamera()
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored entirely, so captureUri stays set after a
        // cancelled capture.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                PICK_IMAGE_REQUEST_CODE-> uploadAvatar(data?.data!!)
                CAPTURE_IMAGE_REQUEST_CODE->{
                    // A URI returned in the result data is preferred over the pre-set output URI;
                    // clearing captureUri before the upload keeps a later result from reusing it.
                    val uri = data?.data?:captureUri
                    captureUri = null
                    uploadAvatar(uri!!)
                }
                UPDATE_NICK_REQUEST_CODE->{
                    val nick = data?.getStringExtra("nick")
                    // An empty or missing "nick" extra leaves the current nickname on screen.
                    if(!nick.isNullOrEmpty()){
                        tv_nick.text = nick
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.ll_avatar -> {
                BottomSheetMenuDialog.Builder<String>(mContext)
                        .setItems(arrayOf("拍照", "从手机相册上传")) { dialog, which ->
                            when(which){
                                0-> pickFromCamera()
                                1-> {
                                    val intent = Intent(Intent.ACTION_PICK)
                                    intent.type = "image/*"
                                    startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
                                }
                            }

                            dialog.dismiss()
                        }
                        .show()
            }
            R.id.ll_nick -> {
                UpdateNickActivity.startForResult(mContext,tv_nick.text.toString(), UPDATE_NICK_REQUEST_CODE)
            }
            R.id.ll_sex -> {
                val items = arrayOf("男", "女", "不限")
                // Parallel to items by index, so picking the second item shows that label and
                // sends sex = 0.
                val values = arrayOf(1, 0, 3)
                BottomSheetMenuDialog.Builder<String>(mContext)
                        .setItems(items) { dialog, which ->
                            tv_sex.text = items[which]
                            NetworkManager.mineApi()
                                    .updateUserInfo(sex = values[which])
                                    .compose(getObservableTransformer())
                                    .dontCareResult()
                            dialog.dismiss()
                        }
                        .show()
            }
            R.id.ll_birthday -> {




                WheelDatePickerDialog
                        .Builder(mContext)
                        .setSelectedDate(tv_birthday.text.toString())
                        .setOnResultListener { birthday: String?, isConfirm: Boolean ->
                                    if (isConfirm) {
                                        // Only a confirmed selection updates the text and the
                                        // server; dismissing the dialog changes nothing.
                                        tv_birthday.text = birthday
                                        NetworkManager.mineApi()
                                                .updateUserInfo(birthday = birthday+"")
                                                .compose(getObservableTransformer())
                                                .dontCareResult()
                                    }
                                    Unit
                        }
                        .show()
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // The profile request starts before the row listeners are set, so a tap can occur before
        // getData's fields arrive.
        getData()
        ll_avatar.setOnClickListener(this)
        ll_nick.setOnClickListener(this)
        ll_sex.setOnClickListener(this)
        ll_birthday.setOnClickListener(this)
    }
}
