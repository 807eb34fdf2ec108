/*
 * Shows the user's credit balance and a paged history list, both taken from one credit API
 * response. getData handles the first load and every load-more. A refresh sets the balance text
 * and replaces the list, while a load-more appends the next page. pageIndex carries the last
 * reported page between calls.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.adapter.IntegralHistoryAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.IntegralApiResponseBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import app.prefs.subscribeDefWithCallbacks

class MyIntegralActivity : BaseActivity() {

    private val adapter = IntegralHistoryAdapter()
    /**
     * Last page number the server reported; it is 0 until the first response.
     */
    private var pageIndex = 0

    companion object {
        fun start(context: Context) {
            LoginActivity.checkLoginJump(context, Intent(context, MyIntegralActivity::class.java))
        }
    }

    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        // A refresh asks for page 1; load-more asks for the page after the stored one, so once
        // page 2 has arrived it asks for page 3. The counter changes only when a page arrives.
        NetworkManager.creditApi().list(if (loadMore) pageIndex + 1 else 1)
                .compose(getObservableTransformer<BaseResponse<IntegralApiResponseBean>>())
                .subscribeDefWithCallbacks(
                        mContext,
                        needLoading,
                        success = {
                            pageIndex = it?.stream?.currentPage ?: pageIndex

                            if (loadMore) {
                                adapter.addData(it?.stream?.list ?: emptyList())
                            } else {
                                // The balance is written only on refresh and falls back to "0"
                                // when credit is absent.
                                findViewById<TextView>(R.id.tv_integral).text = it?.credit ?: "0"
                                adapter.setNewData(it?.stream?.list)
                            }

                            if (it?.stream?.hasNext() == true) {
                                // hasNext on the stream decides whether load-more stays available;
                                // a null stream ends it.
                                adapter.loadMoreComplete()
                            } else {
                                adapter.loadMoreEnd()
                            }
                        },
                        end = {
                            if (!it) {
                                // A false end flag marks the pending load-more as failed.
                                adapter.loadMoreFail()
                            }
                        }
                )
    }

    override fun getLayoutId(): Int = R.layout.activity_my_integral

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            TopBar.Action.ACTION_RIGHT_TEXT -> {
                // The right text action opens the rule page from NetworkManager.getIntegralRuleUrl
                // in WebViewActivity.
                WebViewActivity.start(mContext, NetworkManager.getIntegralRuleUrl())
            }
            else -> {
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
        // Scrolling to the end of the list loads the next page without a loading indicator.
        adapter.setOnLoadMoreListener({
            getData(true, false)
        }, findViewById(R.id.rv))

        // The first load shows the loading indicator, unlike later load-more calls.
        getData(false, true)
    }
}
