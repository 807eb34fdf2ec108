/*
 * Shows a web page from the "url" value in mBundle inside a WebFragment. It sends back actions
 * through the page's history before closing, shows page titles in the top bar, shows the
 * fragment's messages as toasts, and shares the current page. start() passes the url in the
 * Intent, and onViewReady() builds and adds the fragment, which then calls back through
 * OnWebListener. fragment is null until onViewReady runs, so the back and share handlers check it
 * first.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import app.toast.ToastUtils.showToast
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.ui.fragment.WebFragment
import com.melbenix.shop.view.TopBar
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

open class WebViewActivity : BaseActivity(), WebFragment.OnWebListener {

    /**
     * Lazy, so mBundle is read on first use, which is in onViewReady; null when no "url" key
     * exists.
     */
    protected val url: String? by lazy { mBundle?.getString("url") }
    protected var fragment: WebFragment? = null

    companion object {
        fun start(context: Context, url: String?) {
            // A null or empty url opens nothing and gives no message.
            if (TextUtils.isEmpty(url)) return
            Intent(context, WebViewActivity::class.java).run {
                putExtra("url", url)
                context.startActivity(this)
            }
        }
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            TopBar.Action.ACTION_LEFT -> {
                // The left button steps back one web page while history remains, otherwise it
                // finishes; the system back key follows the same rule.
                if (fragment != null && fragment!!.webviewCanGoBack()) {
                    fragment?.webviewGoBack()
                } else {
                    finish()
                }
            }

            TopBar.Action.ACTION_RIGHT -> {
                showShare()
            }

            else -> {}
        }
    }

    override fun onBackPressed() {
        if (fragment != null && fragment!!.webviewCanGoBack()) {
            fragment?.webviewGoBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }

    override fun getTopBarId(): Int = R.id.topbar

    override fun onReceivedTitle(webView: WebView, title: String?) {
        topBar?.setTitle(title)
    }

    override fun onProgressChanged(webView: WebView, progress: Int) {
    }

    override fun onShowLoading(webView: WebView) {
    }

    override fun onDismissLoading(webView: WebView) {
    }

    override fun onToast(webView: WebView, msg: String?) {
        showToast(msg)
    }

    override fun doOnBackClicked(bar: TopBar): Boolean {
        return true
    }

    override fun onViewReady() {
        super.onViewReady()
        // Passing this as the listener routes title, toast and loading callbacks here.
        fragment = WebFragment.newInstance(url, true, this)
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment, fragment!!)
            .commit()
    }

    protected open fun showShare() {
        val webFavicon = fragment?.webFavicon
        // The link falls back to the launch url, the title to the app name, and the description to
        // an empty string; a favicon image is attached only when the page supplied one.
        val share = ShareAction(this)
            .withMedia(UMWeb(fragment?.originalUrl
                ?: url, fragment?.webTitle ?: getString(R.string.app_name), fragment?.webTitle
                ?: "", if (webFavicon != null) UMImage(mContext, webFavicon) else null))

        ShareDialog(mContext, share).show()
    }
}
