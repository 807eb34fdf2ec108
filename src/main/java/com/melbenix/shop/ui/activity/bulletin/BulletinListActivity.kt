/*
 * Shows the bulletin list with paging: getData requests a page, replaces or appends the adapter's
 * items and tells the adapter whether more pages remain. The first load runs from onViewReady with
 * a loading indicator, onRestart reloads page 1 silently, and the adapter's load-more listener
 * asks for the next page. Tapping an item opens its detail by id.
 */
package com.melbenix.shop.ui.activity.bulletin

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.BulletinListAdapter
import com.melbenix.shop.base.BaseActivity

class BulletinListActivity : BaseActivity() {
    /**
     * Last page number confirmed by the server; 0 until the first page arrives.
     */
    private var pageIndex = 0

    private val adapter = BulletinListAdapter()

    companion object {
        /**
         * 启动公告列表页面
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    BulletinListActivity::class.java
                )
            )
        }
    }

    override fun getLayoutId() = R.layout.activity_bulletin_list

    private fun getData(isLoadMore: Boolean, showLoading: Boolean) {
        // A refresh asks for page 1; the counter changes only when a page arrives. For example,
        // after page 2 the server reports currentPage 2, and the next load-more asks for page 3.
        // A null currentPage keeps the old index.
        NetworkManager.bulletinApi()
            .listBulletins(pageIndex = if (isLoadMore) pageIndex + 1 else 1)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
            mContext,
            showLoading,
            success = {
                pageIndex = it?.currentPage ?: pageIndex
                if (isLoadMore) {
                    // A null list appends nothing, so earlier pages stay.
                    adapter.addData(it?.list ?: listOf())
                } else {
                    adapter.setNewData(it?.list)
                }
                if (it != null && it.hasNext()) {
                    // More pages remain, so load-more stays enabled; otherwise loadMoreEnd marks
                    // the end of the list.
                    adapter.loadMoreComplete()
                } else {
                    adapter.loadMoreEnd()
                }
            },
            end = {
                if (!it) {
                    // The end callback gets false on failure; the load-more is then marked failed,
                    // for refreshes as well as for load-more requests.
                    adapter.loadMoreFail()
                }
            }
        )
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads page 1 without the loading indicator, for example after coming back from a
        // detail page.
        getData(false,false)
    }

    override fun onViewReady() {
        super.onViewReady()

        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
        adapter.doOnItemClick { _, bulletinBean, _, _ ->
            val id = bulletinBean.id
            // Items without an id open nothing.
            if (!id.isNullOrEmpty()) {
                BulletinDetailActivity.start(mContext, id)
            }
        }
        adapter.setOnLoadMoreListener({ getData(true, false) }, findViewById<RecyclerView>(R.id.rv))

        getData(false, true)
    }
}
