/*
 * Shows one order state's orders as a paged list and handles the buttons on each order row.
 * onViewReady sets up the RecyclerView, the load-more listener and the row click handler, then
 * loads page 1, and onResume reloads page 1 again. getData is the one path used for listing: it
 * sets pageIndex from the response and either replaces or appends rows. Row actions that change an
 * order run after a confirm dialog from showAlertTip, then tell a hosting OrderListActivity
 * through notifyActivityDataChange and refresh or edit the list.
 */
package com.melbenix.shop.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithResult
import app.prefs.subscribeViewLoadingWithCallbacks
import app.toast.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.melbenix.shop.R
import com.melbenix.shop.adapter.order.OrderListAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.ui.activity.appraisal.AddAppraisalActivity
import com.melbenix.shop.ui.activity.express.ExpressDetailActivity
import com.melbenix.shop.ui.activity.express.ExpressMultipleActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import com.melbenix.shop.ui.activity.refund.RefundDetailActivity
import com.melbenix.shop.ui.activity.refund.SelectRefundGoodsActivity
import kotlinx.android.synthetic.main.fragment_order_list.*

class OrderListFragment : BaseFragment() {

    // State filter passed to getOrderList, read lazily from mBundle under the key that newInstance
    // writes into arguments. It is null when newInstance was given null.
    private val orderState by lazy { mBundle?.getString("orderState") }

    // Last page number the server reported. Load-more asks for pageIndex + 1, so after currentPage
    // 2 the next request is for page 3.
    private var pageIndex = 0

    private val adapter = OrderListAdapter()

    companion object {
        // Packs the state filter into the arguments so that orderState can read it after the
        // fragment is created.
        fun newInstance(orderState: String?): OrderListFragment {
            val fragment = OrderListFragment()
            val bundle = Bundle()
            bundle.putString("orderState", orderState)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_order_list
    }

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        adapter.emptyView = EmptyHelper.getOrderListEmptyView(mContext, rv)
        // The empty view stays off until the first successful load, so an empty message does not
        // show before data arrives. getData turns it on.
        adapter.isUseEmpty(false)

        //加载更多
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // Appends the next page without showing the loading overlay.
            getData(false, true)
        }, rv)

        adapter.doOnChildItemClick { baseAdapter, bean, itemView, _ ->

            val orderId = bean.id
            when (itemView.id) {
                R.id.tv_confirm -> {
                    //确认收货
                    showAlertTip("是否确认收货？") {
                        // Runs only after the dialog's confirm button. On success the host is
                        // told, the server message is shown and page 1 is reloaded with the
                        // overlay, since the order's state has changed.
                        NetworkManager.orderApi().confirmReceipt(orderId)
                                .compose(getObservableTransformer())
                                .subscribeDefWithResult(
                                        mContext, false
                                ) { _, response ->
                                    notifyActivityDataChange()
                                    ToastUtils.showToast(response?.errorMessage)
                                    getData(true, false)
                                }
                    }
                }
                R.id.btnTimeReceipt -> {
                    //删除订单
                    showAlertTip("确认删除此订单？") {
                        NetworkManager.orderApi().deleteOrder(orderId)
                                .compose(getObservableTransformer())
                                .subscribeDefWithResult(
                                        mContext, false
                                ) { _, response ->
                                    notifyActivityDataChange()
                                    // Deleting removes the row locally instead of reloading, so
                                    // pageIndex and the other rows stay as they are.
                                    baseAdapter.remove(bean)
                                    ToastUtils.showToast(response?.errorMessage)
                                }
                    }
                }
                R.id.tv_logistics -> {
                    //查看物流
                    // Several shipments open a list by order id. A single one opens the detail
                    // page by logisticsId.
                    if (bean.isMultipleExpress()) {
                        //多个物流,进入多物流页面
                        ExpressMultipleActivity.start(mContext, bean.id)
                    } else {
                        //直接进入物流详情页面
                        ExpressDetailActivity.start(mContext, bean.logisticsId)
                    }
                }
                R.id.tv_return -> {
                    //申请退货或者查看售后
                    if (bean.canInitiateRefund()) {
                        SelectRefundGoodsActivity.start(mContext, orderId)
                    } else {
                        RefundDetailActivity.start(mContext, orderId)
                    }
                }
                R.id.tv_pay -> {
                    //立即支付
                    SelectPayActivity.start(mContext, orderId)
                }
                R.id.tv_cancel -> {
                    //取消订单
                    showAlertTip("确认取消此订单？") {
                        // Same flow as confirm receipt, except subscribeDefWithResult gets no
                        // second argument here.
                        NetworkManager.orderApi().cancelOrder(orderId)
                                .compose(getObservableTransformer())
                                .subscribeDefWithResult(
                                        mContext
                                ) { _, response ->
                                    notifyActivityDataChange()
                                    ToastUtils.showToast(response?.errorMessage)
                                    getData(true, false)
                                }
                    }
                }
                R.id.btnAppraise -> {
                    AddAppraisalActivity.start(mContext,orderId)
                }
                // Sent straight away with no confirm dialog and no list refresh; only the server
                // message is shown.
                R.id.tv_remind -> {
                    //提醒发货
                    NetworkManager.messageCenterApi().remindDelivery(orderId)
                            .compose(getObservableTransformer())
                            .subscribeDefWithResult(
                                    mContext, false
                            ) { _, response ->
                                ToastUtils.showToast(response?.errorMessage)
                            }
                }
            }
        }

        // First load shows the overlay and replaces the list with page 1.
        getData(true, false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume reloads page 1 without the overlay and replaces the list, so any extra pages
        // loaded earlier are dropped and pageIndex falls back to the returned page.
        getData(false, false)
    }

    // Lets a hosting OrderListActivity react to an order changing state. Under any other host it
    // does nothing.
    private fun notifyActivityDataChange() {
        if (activity is OrderListActivity) {
            (activity as OrderListActivity).onOrderStateChange()
        }
    }

    private fun getData(needLoading: Boolean, loadMore: Boolean) {
        // Any load that is not load-more starts again from page 1 and replaces the list; the
        // counter changes only when a page arrives.
        if (needLoading) {
            layout_loading.visibility = View.VISIBLE
        }
        // pageIndex keeps its old value when currentPage is null. loadMoreComplete keeps load-more
        // active while hasNext is true, and loadMoreEnd stops it. A null response on a replace
        // passes null to setNewData.
        NetworkManager.orderApi()
                .getOrderList(if (loadMore) pageIndex + 1 else 1, orderState)
                .compose(getObservableTransformer())
                .subscribeViewLoadingWithCallbacks(layout_loading,
                        success = { data ->
                    pageIndex = data?.currentPage ?: pageIndex
                    if (loadMore) {
                        adapter.addData(data?.list ?: listOf())
                    } else {
                        adapter.setNewData(data?.list)
                    }
                    if (data != null && data.hasNext()) {
                        adapter.loadMoreComplete()
                    } else {
                        adapter.loadMoreEnd()
                    }
                    adapter.isUseEmpty(true)
                }, end = {
                    if (!it && loadMore) {
                        adapter.loadMoreFail()
                    }
                })
    }

    // Builds a dialog that can't be cancelled, so back presses and outside taps don't close it.
    // Cancel only dismisses it, and the callback runs only on Confirm.
    private fun showAlertTip(message: String, onPositiveButtonClick: (() -> Unit)?) {
        AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认") { _, _ ->
                    onPositiveButtonClick?.invoke()
                }
                .show()
    }

}
