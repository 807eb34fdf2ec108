/*
 * Binds product rows with a title, formatted unit price, an "x"-prefixed quantity, spec and a
 * picture loaded through ImageRequests. Whether titles carry the colored group-buy prefix is
 * decided by the constructor flag and cannot change afterwards.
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
import com.melbenix.shop.bean.OrderGoodsBean

import app.prefs.FormatUtils
import app.image.glide.ImageRequests

/**
 * 产品列表
 */
class OrderGoodsAdapter(private val fromGroup: Boolean) :
    BaseRecyclerAdapter<OrderGoodsBean>(R.layout.item_order_goods) {

    /**
     * Which titles get the group-buy prefix is fixed by fromGroup at construction for every row.
     */
    override fun convert(helper: BaseViewHolder, item: OrderGoodsBean) {
        helper.setText(R.id.tv_title, getTitle(item))
            .setText(R.id.tv_price, FormatUtils.formatPrice(item.unitPrice))
            .setText(R.id.tv_num, getNumber(item))
            .setText(R.id.tv_type, item.specName)
        // Each bind starts a load of the current item's image into the same ImageView, so the
        // picture follows the bound item.
        val iconImg = helper.getView<ImageView>(R.id.iv_pic)
        ImageRequests.with(iconImg)
            .load(item.image, false)
            .into(iconImg)
    }

    /**
     *标题
     */
    private fun getTitle(bean: OrderGoodsBean): CharSequence? {
        return if (fromGroup) {
            // The span 0..4 colors exactly the four-character prefix. A name of "Tea" gives a
            // seven-character title with only the bracketed part colored.
            val text = "【拼团】${bean.name}"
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

    /**
     * 数量
     */
    private fun getNumber(bean: OrderGoodsBean): CharSequence {
        // A quantity of 3 is shown as "x3".
        return "x${bean.orderQuantity}"
    }
}
