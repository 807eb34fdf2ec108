/*
 * Shows a bottom-anchored dialog that shares one prepared web link to WeChat Moments, QQ, Weibo or
 * WeChat. newInstance builds the share media from a ShareInfo and hands the resulting ShareAction
 * to the constructor. onCreate inflates the layout and wires the buttons to one click handler.
 * That handler sets the platform and result callback, then starts the share. Each show also asks
 * for storage permissions from the hosting Activity.
 */
package com.melbenix.shop.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.network.NetworkManager
import app.toast.ActivityStack
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.bean.ShareInfo
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

/**
 * The same ShareAction is reused for every click, so each tap overwrites the platform and callback
 * set by the previous one.
 */
class ShareDialog(context: Context, private val shareAction: ShareAction) :
    AppCompatDialog(context, R.style.NoteBottomSheetDialog) {

    /**
     * Runs from onCreate, on the first show. The layout is inflated without a parent, so the
     * window width is set by hand at the end.
     */
    private fun init(context: Context) {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_share, null, false)

        // One listener serves all four buttons. It maps the clicked view's id to a platform, and
        // any unmatched id falls back to QQ.
        val shareClick: (v: View) -> Unit = {
            val targetPlatform = when (it.id) {
                R.id.tv_pyq -> SHARE_MEDIA.WEIXIN_CIRCLE
                R.id.tv_qq -> SHARE_MEDIA.QQ
                R.id.tv_wb -> SHARE_MEDIA.SINA
                R.id.tv_wx -> SHARE_MEDIA.WEIXIN
                else -> SHARE_MEDIA.QQ
            }
            shareAction.setPlatform(targetPlatform)
                .setCallback(object : UMShareListener {
                    // Only a successful share closes the dialog; a cancel leaves it open with no
                    // message.
                    override fun onResult(platform: SHARE_MEDIA?) {
                        ToastUtils.showToast("分享成功")
                        dismiss()
                    }

                    override fun onCancel(platform: SHARE_MEDIA?) {
                    }

                    // The dialog stays open after an error, so the user can try another platform.
                    override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
                        ToastUtils.showToast("分享时出现错误")
                    }

                    override fun onStart(platform: SHARE_MEDIA?) {
                    }

                }).share()

        }

        contentView.findViewById<View>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<View>(R.id.tv_wx).setOnClickListener(shareClick)
        contentView.findViewById<View>(R.id.tv_pyq).setOnClickListener(shareClick)
        contentView.findViewById<View>(R.id.tv_wb).setOnClickListener(shareClick)
        contentView.findViewById<View>(R.id.tv_qq).setOnClickListener(shareClick)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(contentView)
        // Bottom gravity together with full width gives the dialog its sheet-like look.
        window?.setGravity(Gravity.BOTTOM)
        //弹出时隐藏软键盘
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    override fun show() {
        super.show()
        // The permission check runs before the request below, so the warning reflects the state
        // before this show's request.
        if(ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED){
            ToastUtils.showToast("缺少权限，分享可能失败")
        }
        // The request is made on every show, even when permission is already granted. The result
        // goes to that Activity's onRequestPermissionsResult with code 9099.
        if(context is Activity){
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                9099)
        }
        else{
            // Covers a context that is not itself an Activity; if no activity is on the stack,
            // nothing is requested.
            if(ActivityStack.topActivity != null){
                ActivityCompat.requestPermissions(
                    ActivityStack.topActivity!!,
                    arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                9099)
            }
        }
    }

    companion object {
        /**
         * Returns null for null info, so callers must check the result before showing it.
         */
        fun newInstance(context: Activity, info: ShareInfo?): ShareDialog?{
            if (info == null) return null
            val shareImg = ImagePathResolver(info.img)
            val shareAction = ShareAction(context) //分享行为

            val shareUrl = info.url
            val shareTitle = info.title
            val shareDesc = info.desc

            // When the resolved image is null or empty, the launcher icon is used as the link
            // thumbnail.
            val mediaAction = shareAction.withMedia(UMWeb(shareUrl,
                shareTitle, shareDesc,
                if (shareImg.isNullOrEmpty()) UMImage(context,
                    R.mipmap.ic_launcher) else UMImage(context,
                    shareImg)))
            return ShareDialog(context, mediaAction)
        }

        fun requestPermissions() {

        }

        // 相对路径补全为完整地址，网络、本地文件及 content 地址保持不变
        private val ImagePathResolver: (String?) -> String? = {
            var share = it
            if(!TextUtils.isEmpty(it) && !it!!.startsWith("http") && !it.startsWith("file")
                && !it.startsWith("/storage") && !it.startsWith("content://")){
                // Joined with no separator, so "img/a.png" becomes the base URL followed directly
                // by "img/a.png". The "http" prefix test also lets https addresses through
                // unchanged.
                share = NetworkManager.getBaseUrl() + share
            }
            share
        }
    }

}
