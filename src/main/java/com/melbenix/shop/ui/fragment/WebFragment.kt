/*
 * Hosts a WebView that loads a url from the arguments or html passed through loadDataWithBaseURL.
 * newInstance puts url and showProgress into the arguments and keeps the listener in a field.
 * Every call to the listener goes through ?., so the fragment still works without one. onViewReady
 * sets up both clients, loads the url, then replays html that arrived before the view existed.
 * onDestroyView destroys the WebView and drops it, so later html is queued again.
 */
package com.melbenix.shop.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import app.prefs.JumpProtocolHelper
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseFragment

/**
 * A web page in a fragment. Links to the app's own protocol open the app's screens; title,
 * progress, loading and alerts are reported to the listener.
 */
class WebFragment : BaseFragment() {

    interface OnWebListener {
        fun onReceivedTitle(webView: WebView, title: String?)
        fun onProgressChanged(webView: WebView, progress: Int)
        fun onShowLoading(webView: WebView)
        fun onDismissLoading(webView: WebView)
        fun onToast(webView: WebView, msg: String?)
    }

    companion object {
        fun newInstance(url: String?, showProgress: Boolean, listener: OnWebListener): WebFragment {
            return WebFragment().apply {
                arguments = bundleOf("url" to url, "showProgress" to showProgress)
                this.listener = listener
            }
        }
    }

    private var listener: OnWebListener? = null
    private var webView: WebView? = null
    /**
     * Holds html that is waiting for the view, as baseUrl then html; only the latest call is kept.
     */
    private var pendingHtml: Pair<String?, String?>? = null

    /**
     * The last icon the page reported; null until one arrives.
     */
    var webFavicon: Bitmap? = null
        private set

    /**
     * Null before onViewReady and after onDestroyView, like webTitle.
     */
    val originalUrl: String?
        get() = webView?.originalUrl

    val webTitle: String?
        get() = webView?.title

    override fun getLayoutId(): Int = R.layout.fragment_web

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewReady() {
        super.onViewReady()
        val web = requireView().findViewById<WebView>(R.id.web_view)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
        // A missing flag counts as false, and the bar then stays hidden as progress arrives.
        val showProgress = mBundle?.getBoolean("showProgress") == true
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Both app link forms go to JumpProtocolHelper, and its return value decides
                // whether the WebView skips the load. Any other url returns false and loads in the
                // WebView.
                if (url != null && (url.startsWith("melbenix://") || url.contains("melbenix/appAction/"))) {
                    return JumpProtocolHelper.jump(mContext, url)
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener?.onShowLoading(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The bar is hidden on finish whether or not showProgress is set.
                progressBar.visibility = View.GONE
                listener?.onDismissLoading(view)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                listener?.onReceivedTitle(view, title)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // With showProgress true, 40 shows the bar and 100 hides it; with it false, the
                // bar never shows.
                progressBar.visibility = if (showProgress && newProgress < 100) View.VISIBLE else View.GONE
                listener?.onProgressChanged(view, newProgress)
            }

            override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
                webFavicon = icon
            }

            // The alert becomes a toast request. confirm releases the page's waiting alert call,
            // and returning true stops the WebView's own dialog.
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                listener?.onToast(view, message)
                result.confirm()
                return true
            }
        }
        mBundle?.getString("url")?.let { web.loadUrl(it) }
        // Started after the url load, so any html handed in earlier is the last load requested.
        pendingHtml?.let { loadDataWithBaseURL(it.first, it.second) }
        // Cleared so that a later view recreation does not replay the same html.
        pendingHtml = null
    }

    /**
     * Returns false when there is no view.
     */
    fun webviewCanGoBack(): Boolean = webView?.canGoBack() == true

    fun webviewGoBack() {
        webView?.goBack()
    }

    /**
     * Shows the html; before the page view exists, it is kept and shown once it does.
     */
    fun loadDataWithBaseURL(baseUrl: String?, html: String?) {
        val web = webView
        if (web == null) {
            pendingHtml = baseUrl to html
        } else {
            // A null html loads an empty page, as text/html in utf-8, with no history url.
            web.loadDataWithBaseURL(baseUrl, html ?: "", "text/html", "utf-8", null)
        }
    }

    override fun onDestroyView() {
        // The view is destroyed before the reference is dropped; after this, loadDataWithBaseURL
        // queues html again.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
