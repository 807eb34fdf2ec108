/*
 * Shows one bulletin: onViewReady fetches the detail by the id extra that start passes in. It then
 * sets the title, stores the share info, adds a share icon when share info exists and loads the
 * content into the web view. showShare opens a dialog built from that stored share info.
 */
package com.melbenix.shop.ui.activity.bulletin

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.bean.ShareInfo
import com.melbenix.shop.ui.activity.WebViewActivity
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.view.TopBar

class BulletinDetailActivity : WebViewActivity() {
    //分享信息
    private var shareInfo: ShareInfo? = null

    /**
     * Lazy, so the dialog is built once, with whatever shareInfo holds on first access; before the
     * detail arrives that value is null.
     */
    private val shareDialog: ShareDialog? by lazy {
        ShareDialog.newInstance(context = this, info = shareInfo)
    }

    companion object {
        /**
         * 启动
         */
        fun start(context: Context, id: String) {
            context.startActivity(
                Intent(
                    context,
                    BulletinDetailActivity::class.java
                ).putExtra("id", id)
            )
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // The right action starts hidden, and the share icon is set only once a detail with share
        // info arrives.
        topBar?.setActionVisibility(TopBar.Action.ACTION_RIGHT, View.GONE)
        NetworkManager.bulletinApi().getBulletinDetail(mBundle?.getString("id")).compose(
            getObservableTransformer()
        ).subscribeDef(mContext) { data ->
            topBar?.setTitle(data?.title)
            // 分享
            shareInfo = data?.shareInfo
            if (data?.shareInfo != null) {
                findViewById<TopBar>(R.id.topbar).setActionIcons(right = R.mipmap.nav_btn_product_share)
            }
            fragment?.loadDataWithBaseURL(
                NetworkManager.getBaseUrl(),
                FormatUtils.toHtmlDocument(data?.content)
            )
        }
    }

    /**
     * Left empty so page titles never replace the bulletin title set from the response.
     */
    override fun onReceivedTitle(webView: WebView, title: String?) {
        //不显示H5标题
    }

    override fun showShare() {
        if (shareDialog == null || shareDialog?.isShowing == false) {
            shareDialog?.show()
        }
    }
}
