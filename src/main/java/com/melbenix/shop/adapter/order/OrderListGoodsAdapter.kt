/*
 * Binds one ordered product per row: title, unit price, an "x" plus quantity, spec, picture and a
 * refund-status label. When fromGroup is set, every title gets an orange group-buy prefix.
 * showGoodsRefundStatus is fixed at construction and decides whether the label may ever appear.
 */
package com.melbenix.shop.adapter.order

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.OrderListGoodsBean

//订单列表-商品
class OrderListGoodsAdapter(private val showGoodsRefundStatus: Boolean = true) :
    BaseRecyclerAdapter<OrderListGoodsBean>(R.layout.item_order_list_goods) {
    /**
     * Read on every bind, so it applies to all rows of this adapter alike.
     */
    var fromGroup = false

    private fun getTitle(bean: OrderListGoodsBean): CharSequence? {
        if (fromGroup) {
            // The prefix is four characters, so the span from 0 to 4 colors only the tag. For name
            // "Tea" the text is "【拼团】Tea", and only indices 0 to 3 turn orange.
            return SpannableString("【拼团】${bean.name}").apply {
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#F18D00")),
                    0,
                    4,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }
        return bean.name
    }

    override fun convert(helper: BaseViewHolder, item: OrderListGoodsBean) {
        helper.apply {
            setText(R.id.tv_name, getTitle(item))
            setText(R.id.tv_price, item.unitPrice)
            setText(R.id.tv_num, "x${item.orderQuantity}")
            setText(R.id.tv_spec, item.specName)
            // The label's visibility needs all three conditions: the constructor flag, a refund
            // history, and non-empty status text.
            setGone(
                R.id.tv_refund_status,
                showGoodsRefundStatus && item.isHasRefundHistory
                        && !item.postSaleStateDesc.isNullOrEmpty()
            )
            setText(R.id.tv_refund_status, item.postSaleStateDesc)
            getView<ImageView>(R.id.iv_pic)?.also {
                ImageRequests.with(it).load(item.image).into(it)
            }
        }
    }
}
