/*
 * Shows the answer to one help question, identified by an id passed as an intent extra.
 * onViewReady adds a WebFragment and requests the question, and the response sets the top bar
 * title and passes the answer, wrapped as an HTML document, to the fragment. Of the WebFragment
 * listener callbacks, only onToast does anything.
 */
package com.melbenix.shop.ui.activity.help

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.fragment.WebFragment
import kotlinx.android.synthetic.main.activity_question_detail.*

class QuestionDetailActivity : BaseActivity(), WebFragment.OnWebListener {

    companion object {
        fun start(context: Context, questionId: String?) {
            // The extra key "id" must match the key read by questionId below.
            context.startActivity(Intent(context, QuestionDetailActivity::class.java).putExtra("id", questionId))
        }
    }

    override fun onDismissLoading(webView: WebView) {
    }

    override fun onReceivedTitle(webView: WebView, title: String?) {
    }

    override fun onShowLoading(webView: WebView) {
    }

    override fun onProgressChanged(webView: WebView, progress: Int) {
    }

    override fun onToast(webView: WebView, msg: String?) {
        ToastUtils.showToast(msg)
    }

    override fun getLayoutId(): Int = R.layout.activity_question_detail

    override fun getTopBarId(): Int = R.id.topbar

    // This is read lazily on first use in onViewReady, and it is null when the extra is missing. A
    // null id is passed to the API unchanged.
    private val questionId: String? by lazy { mBundle?.getString("id") }

    private var fragment: WebFragment? = null

    override fun onViewReady() {
        super.onViewReady()
        fragment = WebFragment.newInstance(null, true, this)
        // The fragment is created and added before the request starts, so the response callback
        // always has a fragment to load into.
        supportFragmentManager.beginTransaction().add(R.id.fragment, fragment!!).commit()
        NetworkManager.helpCenterApi().getHelpQuestion(questionId).compose(getObservableTransformer()).subscribeDef(mContext) {
            topbar.setTitle(it?.questionTitle)
            fragment?.loadDataWithBaseURL(NetworkManager.getBaseUrl(), FormatUtils.toHtmlDocument(it?.answer))
        }
    }
}
