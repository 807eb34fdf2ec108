/*
 * Shows the after-sale (refund) request of one order and lets the user act on it. getData reloads
 * the order detail on each resume. The response fills the texts, goods and pictures, and its
 * postSaleState decides whether the courier block, the revoke button and the edit button show.
 * Picking a courier goes out to SelectExpressActivity and comes back through onActivityResult into
 * express. btn_shipped needs that courier and a tracking number before it calls markShipped.
 * Shipping and revoking both reload the detail after the server answers.
 */
package com.melbenix.shop.ui.activity.refund

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.prefs.formatPrice
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.adapter.AppraisalPicAdapter
import com.melbenix.shop.adapter.order.OrderDetailGoodsAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumRefundReason
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.EnumPostSaleState
import com.melbenix.shop.bean.ExpressCompanyBean

//售后详情: the refund of an order, keyed by the order id
class RefundDetailActivity : BaseActivity() {
    companion object {
        /**
         * onActivityResult matches this code to tell the courier pick apart from other results.
         */
        const val PICK_EXPRESS_REQUEST_CODE = 1601

        fun start(context: Context, id: String?) {
            context.startActivity(Intent(context, RefundDetailActivity::class.java).putExtra("id", id))
        }
    }

    private val orderId: String? by lazy { mBundle?.getString("id") }
    /**
     * A single adapter kept for the screen; getData sets its fromGroup and data again on each
     * load.
     */
    private val adapterGoods = OrderDetailGoodsAdapter(showGoodsRefundStatus = false)

    // Courier picked for the return parcel, null until SelectExpressActivity returns one.
    private var express: ExpressCompanyBean? = null

    override fun getLayoutId(): Int = R.layout.activity_refund_detail

    override fun onViewReady() {
        super.onViewReady()
        findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapterGoods
        }
        // Shows four pictures per row. getData replaces the adapter with a new AppraisalPicAdapter
        // on each load.
        findViewById<RecyclerView>(R.id.rv_pic).layoutManager = GridLayoutManager(mContext, 4)
        // All four views send their clicks to this activity's onClick; getData later decides which
        // of them are visible.
        arrayOf(R.id.tv_express_company, R.id.btn_shipped, R.id.btn_revoke, R.id.btn_edit).forEach {
            findViewById<View>(it).setOnClickListener(this)
        }
    }

    // Loaded on every resume, so the state is current after editing the request.
    override fun onResume() {
        super.onResume()
        getData()
    }

    private fun getData() {
        // If the "id" extra was missing, orderId is null and is passed on as it is.
        NetworkManager.orderApi().getOrderDetail(orderId)
            .compose(getObservableTransformer())
            .subscribeDef(mContext) { bean ->
                findViewById<TextView>(R.id.tv_refund_status).text = bean?.refundStateString
                // A null bean or orderCode leaves the label with nothing after it.
                findViewById<TextView>(R.id.tv_order_no).text = "订单编号：${bean?.orderCode ?: ""}"
                findViewById<TextView>(R.id.tv_refund_price).text = formatPrice(bean?.refundPrice)
                // A missing reason falls back to RR_NONE before the text lookup.
                findViewById<TextView>(R.id.tv_reason).text = EnumRefundReason.getString(bean?.refundReason ?: EnumRefundReason.RR_NONE)
                findViewById<TextView>(R.id.tv_desc).text = bean?.refundDesc
                // fromGroup is set before setNewData, so the rows bound by that call see the
                // current order type.
                adapterGoods.fromGroup = bean?.orderType == EnumOrderType.OT_GROUP
                adapterGoods.setNewData(bean?.refundProducts)
                // mapNotNull drops images without a fileUrl.
                findViewById<RecyclerView>(R.id.rv_pic).adapter = AppraisalPicAdapter(bean?.listImages()?.mapNotNull { it.fileUrl })

                // postSaleState: 1 待寄回, 2/8 审核中, 6 已拒绝. Shipping back is only asked for at 1,
                // the request can be revoked while in review and edited in review or after a
                // rejection.
                val state = bean?.postSaleState
                // When bean is null, state is null and every comparison here is false, so the
                // courier block and both buttons are hidden.
                findViewById<View>(R.id.ll_express).isVisible = state == EnumPostSaleState.PSS_REFUND_WAIT_FOR_SHIP
                findViewById<View>(R.id.btn_revoke).isVisible =
                    state == EnumPostSaleState.PSS_REFUND_AUDITING || state == EnumPostSaleState.PSS_REFUND_SUBMIT_AUDITING
                findViewById<View>(R.id.btn_edit).isVisible = state == EnumPostSaleState.PSS_REFUND_AUDITING ||
                    state == EnumPostSaleState.PSS_REFUND_SUBMIT_AUDITING || state == EnumPostSaleState.PSS_REFUND_REJECTED
            }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            //物流公司
            R.id.tv_express_company -> SelectExpressActivity.startForResult(this, PICK_EXPRESS_REQUEST_CODE, express?.id)
            //提交寄回物流
            R.id.btn_shipped -> {
                // The tracking number is checked after the courier, so when both are missing the
                // courier prompt is shown.
                val trackingNumber = findViewById<EditText>(R.id.et_express_num).text.toString()
                if (express == null) {
                    ToastUtils.showToast("请先选择物流公司")
                } else if (trackingNumber.isEmpty()) {
                    ToastUtils.showToast("请填写物流单号")
                } else {
                    // express is a mutable property, so the null check above does not smart-cast
                    // it, which is why the safe calls are needed.
                    NetworkManager.refundApi().markShipped(orderId, trackingNumber, express?.courierCode, express?.courierName)
                        .compose(getObservableTransformer())
                        .subscribeDefWithResult(mContext) { _, resp ->
                            ToastUtils.showToast(resp?.errorMessage)
                            // Reloads so that postSaleState, and with it the visible block and
                            // buttons, comes from the server again.
                            getData()
                        }
                }
            }
            //撤销申请
            R.id.btn_revoke -> AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setMessage("确认撤销此售后申请？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认") { _, _ ->
                    NetworkManager.refundApi().revokeRefund(orderId)
                        .compose(getObservableTransformer())
                        .subscribeDefWithResult(mContext) { _, resp ->
                            ToastUtils.showToast(resp?.errorMessage)
                            // Same reload as after shipping; the toast shows whatever errorMessage
                            // the server response carries.
                            getData()
                        }
                }.show()
            //修改申请
            R.id.btn_edit -> SubmitRefundActivity.start(mContext, orderId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: a cancelled pick returns without RESULT_OK and keeps the earlier
        // courier.
        if (requestCode == PICK_EXPRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            express = SelectExpressActivity.parseResult(data)
            // The picked courier's name appears on the same field that opened the picker.
            findViewById<TextView>(R.id.tv_express_company).text = express?.courierName
        }
    }
}
