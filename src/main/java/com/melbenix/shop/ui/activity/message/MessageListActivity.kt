/*
 * Shows a paged list of messages of one notification type, under a title passed in by the caller.
 * The first page loads with a loading indicator, and later pages load silently through the
 * adapter's load-more listener. pageIndex records the last page the server confirmed. The
 * adapter's load-more state is set after every response: complete, end or fail.
 */
package com.melbenix.shop.ui.activity.message

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.message.MessageAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumMessageType
import com.melbenix.shop.ui.activity.login.LoginActivity
import kotlinx.android.synthetic.main.activity_message_list.*

class MessageListActivity : BaseActivity() {
    companion object {
        fun start(context: Context, title: String?, type: Int?) {
            LoginActivity.checkLoginJump(
                context,
                Intent(context, MessageListActivity::class.java).putExtra(
                    "title",
                    title
                ).putExtra("type", type)
            )
        }
    }

    // This is null when there is no bundle, and falls back to EnumMessageType.NT_SYSTEM when the
    // bundle lacks "type".
    private val type by lazy { mBundle?.getInt("type", EnumMessageType.NT_SYSTEM) }
    private val adapter = MessageAdapter()
    // This is 0 until the first page arrives and is then overwritten by the server's currentPage.
    private var pageIndex = 0

    // A load-more requests pageIndex + 1, so after page 2 has arrived the next request is for page
    // 3. If the response carries no currentPage, pageIndex keeps its old value.
    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        // A refresh starts again from page 1; the counter changes only when a page arrives.
        NetworkManager.messageCenterApi().listMessage(
            notificationType = type,
            pageIndex = if (loadMore) pageIndex + 1 else 1
        ).compose(getObservableTransformer()).subscribeDefWithCallbacks(
            mContext,
            needLoading,
            success = {
                pageIndex = it?.currentPage ?: pageIndex
                if (loadMore) {
                    // A null page list appends nothing instead of failing.
                    adapter.addData(it?.list ?: emptyList())
                } else {
                    // A refresh replaces all rows, so stale pages from earlier scrolling are
                    // dropped.
                    adapter.setNewData(it?.list)
                }
                if (it != null && it.hasNext()) {
                    // More pages remain, so load-more stays armed for the next scroll.
                    adapter.loadMoreComplete()
                } else {
                    // A null response or a last page both end paging.
                    adapter.loadMoreEnd()
                }
            },
            end = { isSuccess ->
                if (!isSuccess && loadMore) {
                    // Only a failed load-more is reported to the adapter, which lets the user
                    // retry. A failed first load leaves the adapter state untouched.
                    adapter.loadMoreFail()
                }
            }
        )
    }

    override fun onViewReady() {
        super.onViewReady()
        topbar.setTitle(mBundle?.getString("title"))
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        adapter.setOnLoadMoreListener({
            // Load-more fetches run without the loading indicator.
            getData(true, false)
        }, rv)
        getData(false, true)
    }

    override fun getLayoutId(): Int = R.layout.activity_message_list

    override fun getTopBarId(): Int = R.id.topbar
}
