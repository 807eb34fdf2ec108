/*
 * Shows a paged list of appraisals for one goods item, with two tabs that switch between all
 * appraisals and only those with pictures. onViewReady sets up the RecyclerView, the load-more
 * listener and the tabs, then loads page 1 with a loading indicator. Every load goes through
 * getData, which sends goodsId, the hasImg filter and a page number. The pageIndex and hasImg
 * fields carry state between calls, and a tab change always reloads from page 1 before load-more
 * continues.
 */
package com.melbenix.shop.ui.activity.appraisal

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.AppraisalAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.AppraisalListApiData
import com.melbenix.shop.network.BaseResponse
import kotlinx.android.synthetic.main.activity_goods_appraisal.*

class GoodsAppraisalActivity : BaseActivity() {
    companion object {
        /**
         * goodsId may be null; it is stored as an extra and read back unchanged.
         */
        fun start(context: Context, goodsId: String?) {
            context.startActivity(
                Intent(
                    context,
                    GoodsAppraisalActivity::class.java
                ).putExtra("goodsId", goodsId)
            )
        }
    }

    // This is read lazily, on the first getData call.
    private val goodsId: String? by lazy {
        mBundle?.getString("goodsId")
    }

    private val adapter = AppraisalAdapter()
    // This holds the last page the server confirmed. It stays 0 until the first success. For
    // example, at 2 a load-more asks for page 3, and a reply with currentPage 3 sets it to 3.
    private var pageIndex = 0
    // A null value sends an unfiltered request. onClick switches it between null and a non-null
    // value.
    private var hasImg: String? = null

    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        // A refresh asks for page 1; the counter changes only when a page arrives.
        NetworkManager.appraisalApi().appraisalList(goodsId, hasImg, if (loadMore) pageIndex + 1 else 1)
            .compose(getObservableTransformer<BaseResponse<AppraisalListApiData>>())
            .subscribeDefWithCallbacks(
                mContext,
                needLoading,
                success = {
                    pageIndex = it?.comments?.currentPage ?: pageIndex

                    if (loadMore) {
                        // Appending keeps the earlier pages. A null list becomes empty so the
                        // adapter still gets a list.
                        adapter.addData(it?.comments?.list ?: emptyList())
                    } else {
                        // A refresh replaces the rows and jumps to the top. The tab totals are
                        // updated only on a refresh.
                        adapter.setNewData(it?.comments?.list)
                        rv.scrollToPosition(0)
                        tv_all.text = "全部(${it?.numOfTotal ?: 0})"
                        tv_pic.text = "有图(${it?.numOfHasImg ?: 0})"
                    }

                    if (it?.comments?.hasNext() == true) {
                        // While hasNext is true, load-more stays armed. Otherwise loadMoreEnd
                        // stops further requests.
                        adapter.loadMoreComplete()
                    } else {
                        adapter.loadMoreEnd()
                    }
                },
                end = {
                    if (!it && loadMore) {
                        // Only load-more failures reach the adapter. A failed refresh leaves the
                        // current rows in place.
                        adapter.loadMoreFail()
                    }
                }
            )
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            R.id.tv_all -> {
                tv_all.isSelected = true
                tv_pic.isSelected = false
                hasImg = null
                getData(false, false)
            }
            R.id.tv_pic -> {
                tv_all.isSelected = false
                tv_pic.isSelected = true
                // The picture tab sends a non-null hasImg. Both tabs reload page 1 without a
                // loading indicator.
                hasImg = ""
                getData(false, false)
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()

        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter

        // The adapter calls this when more rows are needed, and it requests pageIndex + 1.
        adapter.setOnLoadMoreListener({
            getData(true, false)
        }, rv)

        tv_all.setOnClickListener(this)
        tv_pic.setOnClickListener(this)
        // This matches the initial null hasImg, so the All tab starts highlighted.
        tv_all.isSelected = true
        getData(false, true)
    }

    override fun getLayoutId(): Int = R.layout.activity_goods_appraisal
}
