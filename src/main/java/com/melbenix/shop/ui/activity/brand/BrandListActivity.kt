/*
 * Shows a paged list of brands in a RecyclerView. onViewReady attaches the adapter and its
 * load-more listener, then loads page 1 with a loading indicator. Later pages come through the
 * same getData, driven by the adapter's load-more callback. pageIndex is the only state shared
 * between calls, and it advances only when a reply arrives.
 */
package com.melbenix.shop.ui.activity.brand

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.BrandListAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.NationBrandBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import kotlinx.android.synthetic.main.activity_brand_list.*

class BrandListActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BrandListActivity::class.java))
        }
    }

    private val adapter = BrandListAdapter()
    // This is the last page the server returned, 0 before any reply. A null currentPage leaves it
    // unchanged.
    private var pageIndex = 0

    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        // A refresh asks for page 1; the counter changes only when a page arrives.
        NetworkManager.brandApi().listBrand(if (loadMore) pageIndex + 1 else 1)
            .compose(getObservableTransformer<BaseResponse<PageListBean<NationBrandBean>>>())
            .subscribeDefWithCallbacks(
                mContext,
                needLoading,
                success = {
                    pageIndex = it?.currentPage ?: pageIndex

                    if (loadMore) {
                        // A null list is added as an empty list, so earlier pages stay.
                        adapter.addData(it?.list ?: emptyList())
                    } else {
                        // A refresh replaces all rows with page 1.
                        adapter.setNewData(it?.list)
                    }

                    if (it?.hasNext() == true) {
                        adapter.loadMoreComplete()
                    } else {
                        adapter.loadMoreEnd()
                    }

                    adapter.isUseEmpty(true)
                },
                end = {
                    if (!it && loadMore) {
                        // Only failed load-more requests mark the footer as failed. The first load
                        // is left alone.
                        adapter.loadMoreFail()
                    }
                }
            )

    }

    override fun onViewReady() {
        super.onViewReady()

        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter

        // This runs when the adapter needs more rows and asks for pageIndex + 1 without a loading
        // indicator.
        adapter.setOnLoadMoreListener({
            getData(true, false)
        }, rv)

        // The first load shows the loading indicator.
        getData(false, true)
    }

    override fun getLayoutId(): Int = R.layout.activity_brand_list
}
