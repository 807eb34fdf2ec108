/*
 * Binds one card per order with the order code, a total line, a nested goods list and action
 * buttons whose visibility follows the order and after-sale state. Tapping the card or any goods
 * row opens OrderDetailActivity with the order id. The action buttons are only registered as child
 * clicks, so the adapter's child-click listener decides what each one does.
 */
package com.melbenix.shop.adapter.order

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.EnumOrderState.OS_CLOSED
import com.melbenix.shop.bean.EnumOrderState.OS_FINISHED
import com.melbenix.shop.bean.EnumOrderState.OS_WAIT_FOR_COMMENT
import com.melbenix.shop.bean.EnumOrderState.OS_WAIT_FOR_CONFIRM
import com.melbenix.shop.bean.EnumOrderState.OS_WAIT_FOR_DELIVERY
import com.melbenix.shop.bean.EnumOrderState.OS_WAIT_FOR_PAY
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.EnumPostSaleState.PSS_REFUND_ALREADY
import com.melbenix.shop.bean.EnumPostSaleState.PSS_REFUND_REJECTED
import com.melbenix.shop.bean.EnumPostSaleState.PSS_REFUND_REVOKED
import com.melbenix.shop.bean.OrderListBean
import com.melbenix.shop.ui.activity.order.OrderDetailActivity

import app.prefs.FormatUtils

/**
 * 订单列表
 */
class OrderListAdapter : BaseRecyclerAdapter<OrderListBean>(R.layout.item_order_list) {

    /**
     * Every bind resets the texts, the nested list and every button's visibility, because a
     * recycled holder would otherwise keep the previous order's views. Each setGone call shows its
     * view only when its condition is true. For example, an order in OS_WAIT_FOR_DELIVERY whose
     * postSaleState is PSS_REFUND_REJECTED shows remind and logistics. An order in
     * OS_WAIT_FOR_CONFIRM shows confirm, return and logistics together.
     */
    override fun convert(helper: BaseViewHolder, item: OrderListBean) {
        // These ids only route taps to the adapter's child-click listener, which tells the buttons
        // apart by view id. A new action button must be registered here before that listener can
        // receive its taps.
        helper.setText(R.id.tv_order_no, item.orderCode)
            .setText(R.id.tv_total, getTotalText(item))
            .addOnClickListener(R.id.tv_logistics)
            .addOnClickListener(R.id.tv_remind)
            .addOnClickListener(R.id.tv_change_addr)
            .addOnClickListener(R.id.tv_confirm)
            .addOnClickListener(R.id.tv_cancel)
            .addOnClickListener(R.id.tv_buy_again)
            .addOnClickListener(R.id.tv_return)
            .addOnClickListener(R.id.tv_pay)
            .addOnClickListener(R.id.btnAppraise)
            .addOnClickListener(R.id.btnTimeReceipt)
            .itemView
            .setOnClickListener { startOrderDetail(item) }

        val goodRecyclerView = helper.getView<RecyclerView>(R.id.recycler_view)
        // The nested adapter is created once per view holder and reused after recycling. Its click
        // handler, data and fromGroup (true when orderType is 2) are replaced on every bind, so a
        // recycled row never shows or opens the previous order.
        if (goodRecyclerView.adapter == null) {
            // The nested list needs a layout manager before it can lay out goods rows. The default
            // LinearLayoutManager is vertical and is set once, together with the adapter.
            goodRecyclerView.layoutManager = LinearLayoutManager(mContext)
            goodRecyclerView.adapter = OrderListGoodsAdapter()
        }
        (goodRecyclerView.adapter as OrderListGoodsAdapter).doOnItemClick { _, _, _, _ ->
            startOrderDetail(item)
        }
        (goodRecyclerView.adapter as OrderListGoodsAdapter).setNewData(item.products)
        (goodRecyclerView.adapter as OrderListGoodsAdapter).fromGroup = item.orderType == EnumOrderType.OT_GROUP

        //订单状态下的状态展示切换
        switchOrderStatusDisplay(helper, item)
    }

    /**
     * 合计
     */
    private fun getTotalText(bean: OrderListBean): String {
        // Only an order awaiting payment shows unpaidPrice under the 待支付 label. Every other state,
        // including ones not listed, shows totalPrice under 合计.
        return if (bean.orderState == OS_WAIT_FOR_PAY) {
            "待支付：${FormatUtils.formatPrice(bean.unpaidPrice)}"
        } else {
            "合计：${FormatUtils.formatPrice(bean.totalPrice)}"
        }
    }

    /**
     * 跳转到订单详情页面
     */
    private fun startOrderDetail(bean: OrderListBean) {
        // Both the card tap and a goods-row tap end here, passing only bean.id to the detail
        // screen.
        OrderDetailActivity.start(mContext, bean.id)
    }

    /**
     * 订单状态下的状态展示切换
     */
    private fun switchOrderStatusDisplay(helper: BaseViewHolder, bean: OrderListBean) {
        // Button visibility by orderState: pay and cancel at 1, remind at 2, confirm at 3,
        // return at 3, buy again and review at 4, delete at 5 or 6. Logistics shows for states 3 to 6 or postSaleState 4, 5 or
        // 6. Change address follows hasExpress(). Any state outside these hides the state-bound
        // buttons.
        helper.setText(R.id.tv_order_status, bean.getStateString())
            .setGone(
                R.id.tv_confirm,
                bean.orderState == OS_WAIT_FOR_CONFIRM
            )
            .setGone(
                R.id.tv_logistics,
                bean.orderState == OS_WAIT_FOR_CONFIRM || bean.orderState == OS_WAIT_FOR_COMMENT || bean.orderState == OS_FINISHED || bean.orderState == OS_CLOSED ||
                        bean.postSaleState == PSS_REFUND_ALREADY ||
                        bean.postSaleState == PSS_REFUND_REJECTED ||
                        bean.postSaleState == PSS_REFUND_REVOKED
            )
            .setGone(R.id.tv_remind, bean.orderState == OS_WAIT_FOR_DELIVERY)
            .setGone(R.id.tv_pay, bean.orderState == OS_WAIT_FOR_PAY)
            .setGone(R.id.tv_change_addr, bean.hasExpress())
            .setGone(R.id.tv_cancel, bean.orderState == OS_WAIT_FOR_PAY)
            .setGone(R.id.tv_buy_again, bean.orderState == OS_WAIT_FOR_COMMENT)
            .setGone(R.id.tv_return, bean.orderState == OS_WAIT_FOR_CONFIRM)
            .setGone(R.id.btnAppraise, bean.orderState == OS_WAIT_FOR_COMMENT)
            .setGone(R.id.btnTimeReceipt, bean.orderState == OS_FINISHED || bean.orderState == OS_CLOSED)
    }

}
