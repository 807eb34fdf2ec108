/*
 * Shows one refund row per order with its code, refund state, formatted totals and a detail
 * button. Below them, a nested list draws the refunded products through OrderListGoodsAdapter.
 */
package com.melbenix.shop.adapter.order

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.OrderListBean
import com.melbenix.shop.ui.activity.refund.RefundDetailActivity
import app.prefs.FormatUtils

//订单列表-退款订单
class RefundListAdapter : BaseRecyclerAdapter<OrderListBean>(R.layout.item_refund_list) {
    override fun convert(helper: BaseViewHolder, item: OrderListBean) {
        helper.setText(R.id.tv_order_id, item.orderCode)
            .setText(R.id.tv_order_status, item.refundStateString)
            .setText(R.id.tv_total_price, "合计交易金额：${FormatUtils.formatPrice(item.totalPrice)}")
            .setText(
                R.id.tv_refund_price,
                "申请退款金额(含运费)：${FormatUtils.formatPrice(item.refundPrice)}"
            )
            .getView<View>(R.id.tv_detail).setOnClickListener {
                RefundDetailActivity.start(mContext,item.id)
            }

        val rv = helper.getView<RecyclerView>(R.id.rv)
        // Row views are recycled, so the nested list gets its layout manager and adapter only once
        // per view. Later binds only swap its data and group flag.
        if (rv.adapter == null) {
            rv.layoutManager = LinearLayoutManager(mContext)
            // Per-product refund labels stay hidden here, since the row above already shows the
            // order's refund state.
            rv.adapter = OrderListGoodsAdapter(showGoodsRefundStatus = false)
        }

        (rv.adapter as OrderListGoodsAdapter).setNewData(item.refundProducts)
        (rv.adapter as OrderListGoodsAdapter).fromGroup = item.orderType == EnumOrderType.OT_GROUP
    }
}
