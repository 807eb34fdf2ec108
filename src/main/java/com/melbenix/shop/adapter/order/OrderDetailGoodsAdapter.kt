/*
 * Binds the goods rows of an order detail view: title, unit price, quantity, spec and an optional
 * after-sale status label. Tapping a row opens GoodsDetailActivity for its product. The
 * constructor flag decides once whether the status label may appear at all. The mutable fromGroup
 * switches titles to a colored group-buy prefix as rows are bound.
 */
package com.melbenix.shop.adapter.order

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ImageView

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.OrderDetailGoodsBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity

import app.prefs.FormatUtils
import app.image.glide.ImageRequests

/**
 * 订单详情商品列表适配器
 */
class OrderDetailGoodsAdapter : BaseRecyclerAdapter<OrderDetailGoodsBean> {

    /**
     * 是否显示商品售后状态
     */
    private val showGoodsRefundStatus: Boolean

    /**
     * 是否拼团商品
     */
    var fromGroup: Boolean = false

    /**
     * The default of true keeps the after-sale label enabled when callers pass no argument.
     */
    constructor(showGoodsRefundStatus: Boolean = true)
            : super(R.layout.item_order_detail_goods) {
        this.showGoodsRefundStatus = showGoodsRefundStatus
    }

    override fun convert(helper: BaseViewHolder, item: OrderDetailGoodsBean) {
        // The status label is visible only when the constructor allows it, the item has refund
        // history and its description is non-empty. If any of these fails, the label is GONE.
        helper.setText(R.id.tv_title, getTitle(item))
            .setText(R.id.tv_price, FormatUtils.formatPrice(item.unitPrice))
            .setText(R.id.tv_num, "x${item.orderQuantity}")
            .setText(R.id.tv_type, item.specName)
            .setText(R.id.tv_action, item.postSaleStateDesc)
            .setGone(R.id.tv_action,
                showGoodsRefundStatus && item.isHasRefundHistory && !item.postSaleStateDesc.isNullOrEmpty())
            .itemView
            .setOnClickListener { GoodsDetailActivity.start(mContext, item.productId) }

        val iconImg = helper.getView<ImageView>(R.id.iv_pic)
        if (iconImg != null) {
            ImageRequests.with(iconImg)
                .load(item.image, false)
                .into(iconImg)
        }
    }

    /**
     *标题
     */
    private fun getTitle(bean: OrderDetailGoodsBean): CharSequence? {
        // fromGroup is read at bind time, so rows bound before it changes keep their old title
        // until rebound.
        return if (fromGroup) {
            val text = "【拼团】${bean.name}"
            // The prefix 【拼团】 is four characters, so the span 0..4 colors exactly that prefix. For
            // the name "Tea" the text has seven characters and only the first four are colored.
            val fromGroupSpan = SpannableString(text)
            fromGroupSpan.setSpan(
                ForegroundColorSpan(Color.parseColor("#F18D00")),
                0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            fromGroupSpan
        } else {
            bean.name
        }
    }
}
