/*
 * Shows a paged list of orders requested with type 1, loaded into a RecyclerView with load-more
 * paging, and opens the message center from the top bar. onViewReady wires the adapter, empty view
 * and load-more listener, then loads page 1 with a loading indicator. Later calls from onRestart
 * and load-more run silently. Every getData call reads and updates the shared pageIndex.
 */
package com.melbenix.shop.ui.activity.refund

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.order.RefundListAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.view.TopBar

class RefundListActivity:BaseActivity(){
    companion object {
        fun start(context: Context){
            // Opened through LoginActivity.checkLoginJump rather than startActivity, so this
            // screen's Intent is handed to that helper.
            LoginActivity.checkLoginJump(context,Intent(context,RefundListActivity::class.java))
        }
    }
    override fun getLayoutId(): Int = R.layout.activity_refund
    private val adapter = RefundListAdapter()
    /**
     * Last page number the server reported, starting at 0. A load-more asks for pageIndex+1: after
     * a refresh returns currentPage 1, the next request is page 2. A null currentPage keeps the
     * old value.
     */
    private var pageIndex = 0

    private fun getData(loadMore:Boolean,needLoading:Boolean) {
        // A refresh always restarts from page 1; the counter changes only when a page arrives.
        NetworkManager.orderApi().getOrderList(if(loadMore) pageIndex+1 else 1,type = 1).compose(this.getObservableTransformer())
            .subscribeDefWithCallbacks(mContext,needLoading,success = { data ->
                pageIndex = data?.currentPage?:pageIndex
                if (loadMore)adapter.addData(data?.list?: emptyList())
                else adapter.setNewData(data?.list)
                if(data!=null&&data.hasNext()){
                    // When more pages remain, the load-more footer is re-armed for the next
                    // scroll. Otherwise (including a null response) loadMoreEnd stops further
                    // load-more calls.
                    adapter.loadMoreComplete()
                }else {
                    adapter.loadMoreEnd()
                }
                adapter.isUseEmpty(true)
            },end = {
                if(!it&&loadMore)adapter.loadMoreFail()
            })
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if(action == TopBar.Action.ACTION_RIGHT){
            MessageCenterActivity.start(mContext)
        }
    }

    /**
     * Each return to this screen from the stopped state reloads page 1 without a loading
     * indicator, replacing the whole list.
     */
    override fun onRestart() {
        super.onRestart()
        getData(loadMore = false,needLoading = false)
    }
    override fun onViewReady() {
        super.onViewReady()
        findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = this@RefundListActivity.adapter
            this@RefundListActivity.adapter.run {
                setEmptyView(EmptyHelper.getOrderListEmptyView(mContext,this@apply))
                // The empty view stays hidden until getData's first success turns it on, so an
                // empty list isn't shown before any data arrives.
                isUseEmpty(false)
                setOnLoadMoreListener({
                    getData(loadMore = true,needLoading = false)
                },this@apply)
            }
        }
        getData(loadMore = false,needLoading = true)
    }
}
