/*
 * Shows one order's detail and offers the actions its state allows. Each onResume calls getData,
 * which fetches the order, stores it in detail, fills the views and both adapters, and sets each
 * button's visibility from the order state and post-sale state. onClick ignores taps until detail
 * is set. After that it opens another screen for orderId, or confirms through showAlertTip and
 * calls the order API. Cancel and confirm reload the detail, and delete closes the screen.
 */
package com.melbenix.shop.ui.activity.order

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.adapter.order.OrderAmountAdapter
import com.melbenix.shop.adapter.order.OrderDetailGoodsAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumOrderState
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.EnumPostSaleState
import com.melbenix.shop.bean.OrderDetailBean
import com.melbenix.shop.ui.activity.appraisal.AddAppraisalActivity
import com.melbenix.shop.ui.activity.express.ExpressDetailActivity
import com.melbenix.shop.ui.activity.express.ExpressMultipleActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import com.melbenix.shop.ui.activity.refund.RefundDetailActivity
import com.melbenix.shop.ui.activity.refund.SelectRefundGoodsActivity
import kotlinx.android.synthetic.main.activity_order_detail.*

/**
 * 订单详情
 */
class OrderDetailActivity : BaseActivity() {

    // Taken from the extra that start sets; every request and screen opened here uses it.
    private val orderId by lazy { mBundle?.getString("orderId") }
    // Both adapters live as long as the screen, and each load replaces their rows through
    // setNewData.
    private val adapterGoods = OrderDetailGoodsAdapter()
    private val adapterAmount = OrderAmountAdapter()

    // The last detail loaded; the buttons act on it.
    private var detail: OrderDetailBean? = null

    companion object {
        fun start(context: Context, orderId: String?) {
            context.startActivity(Intent(context, OrderDetailActivity::class.java).putExtra("orderId", orderId))
        }
    }

    override fun getLayoutId() = R.layout.activity_order_detail

    override fun onViewReady() {
        super.onViewReady()
        rv_goods.layoutManager = LinearLayoutManager(mContext)
        rv_goods.adapter = adapterGoods
        rv_amount.layoutManager = LinearLayoutManager(mContext)
        rv_amount.adapter = adapterAmount
        // All eight action buttons go to onClick, which switches on the view id.
        arrayOf(tv_pay, tv_cancel, tv_remind, tv_confirm, tv_logistics, tv_return, tv_appraise, tv_delete)
            .forEach { it.setOnClickListener(this) }
    }

    // Loaded on every resume, so the state is current after paying, a refund or a review.
    override fun onResume() {
        super.onResume()
        getData()
    }

    private fun getData() {
        // The second argument is detail == null, which is true only until a load has stored a
        // detail, so the first load and later reloads subscribe differently.
        NetworkManager.orderApi().getOrderDetail(orderId)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, detail == null) { bean ->
                detail = bean
                tv_order_status.text = bean?.getStateString()
                tv_name.text = bean?.consignee
                tv_phone.text = bean?.phone
                tv_address.text = bean?.fullAddress
                tv_order_no.text = "订单编号：${bean?.orderCode ?: ""}"
                tv_create_time.text = "下单时间：${bean?.createdTime ?: ""}"
                // Unpaid orders show unpaidPrice under 待支付 and all others show totalPrice under
                // 合计. A null bean fails the check and falls to 合计 with a null price.
                tv_total.text = if (bean?.orderState == EnumOrderState.OS_WAIT_FOR_PAY) {
                    "待支付：${FormatUtils.formatPrice(bean.unpaidPrice)}"
                } else {
                    "合计：${FormatUtils.formatPrice(bean?.totalPrice)}"
                }
                // Set before setNewData so the new rows bind with the group flag already in place.
                adapterGoods.fromGroup = bean?.orderType == EnumOrderType.OT_GROUP
                adapterGoods.setNewData(bean?.products)
                adapterAmount.setNewData(bean?.fees)

                // The actions follow the order state: 1 待付款, 2 待发货, 3 待收货, 4 待评价,
                // 5 已完成, 6 已取消.
                val state = bean?.orderState
                // Pay and cancel both appear only while the order waits for payment.
                tv_pay.isVisible = state == EnumOrderState.OS_WAIT_FOR_PAY
                tv_cancel.isVisible = state == EnumOrderState.OS_WAIT_FOR_PAY
                tv_remind.isVisible = state == EnumOrderState.OS_WAIT_FOR_DELIVERY
                tv_confirm.isVisible = state == EnumOrderState.OS_WAIT_FOR_CONFIRM
                // Logistics shows for any state value from OS_WAIT_FOR_CONFIRM to OS_CLOSED
                // inclusive, or for a post-sale state from PSS_REFUND_ALREADY to
                // PSS_REFUND_REJECTED. A null value lies outside either range.
                tv_logistics.isVisible = state in EnumOrderState.OS_WAIT_FOR_CONFIRM..EnumOrderState.OS_CLOSED ||
                    bean?.postSaleState in EnumPostSaleState.PSS_REFUND_ALREADY..EnumPostSaleState.PSS_REFUND_REJECTED
                // Return covers OS_WAIT_FOR_CONFIRM through OS_FINISHED. onClick then chooses
                // between starting a refund and viewing the existing one.
                tv_return.isVisible = state in EnumOrderState.OS_WAIT_FOR_CONFIRM..EnumOrderState.OS_FINISHED
                tv_appraise.isVisible = state == EnumOrderState.OS_WAIT_FOR_COMMENT
                // Only finished or closed orders can be deleted.
                tv_delete.isVisible = state == EnumOrderState.OS_FINISHED || state == EnumOrderState.OS_CLOSED
            }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Taps before the first load completes do nothing. After that, bean is the last loaded
        // detail, while requests still use orderId.
        val bean = detail ?: return
        when (v?.id) {
            //立即支付
            R.id.tv_pay -> SelectPayActivity.start(mContext, orderId)
            //取消订单
            R.id.tv_cancel -> showAlertTip("确认取消此订单？") {
                // Runs only after the user confirms the dialog.
                NetworkManager.orderApi().cancelOrder(orderId)
                    .compose(getObservableTransformer())
                    .subscribeDefWithResult(mContext) { _, response ->
                        ToastUtils.showToast(response?.errorMessage)
                        // Reloads so the status and buttons reflect the cancelled order.
                        getData()
                    }
            }
            //提醒发货
            R.id.tv_remind -> NetworkManager.messageCenterApi().remindDelivery(orderId)
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext, false) { _, response ->
                    ToastUtils.showToast(response?.errorMessage)
                }
            //确认收货
            R.id.tv_confirm -> showAlertTip("是否确认收货？") {
                NetworkManager.orderApi().confirmReceipt(orderId)
                    .compose(getObservableTransformer())
                    .subscribeDefWithResult(mContext, false) { _, response ->
                        ToastUtils.showToast(response?.errorMessage)
                        // Reloads so the buttons move past the confirm step.
                        getData()
                    }
            }
            //查看物流
            R.id.tv_logistics -> if (bean.isMultipleExpress()) {
                ExpressMultipleActivity.start(mContext, orderId)
            } else {
                ExpressDetailActivity.start(mContext, bean.logisticsId)
            }
            //申请退货或者查看售后
            R.id.tv_return -> if (bean.canInitiateRefund()) {
                SelectRefundGoodsActivity.start(mContext, orderId)
            } else {
                RefundDetailActivity.start(mContext, orderId)
            }
            //评价
            R.id.tv_appraise -> AddAppraisalActivity.start(mContext, orderId)
            //删除订单
            R.id.tv_delete -> showAlertTip("确认删除此订单？") {
                NetworkManager.orderApi().deleteOrder(orderId)
                    .compose(getObservableTransformer())
                    .subscribeDefWithResult(mContext, false) { _, response ->
                        ToastUtils.showToast(response?.errorMessage)
                        // Closes the screen instead of reloading, since the order has been
                        // deleted.
                        finish()
                    }
            }
        }
    }

    // Builds a dialog that only its buttons can dismiss: 取消 just closes it, and 确认 runs the given
    // action.
    private fun showAlertTip(message: String, onPositiveButtonClick: () -> Unit) {
        AlertDialog.Builder(mContext)
            .setTitle("提示")
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ -> onPositiveButtonClick() }
            .show()
    }
}
