/*
 * Shows the products chosen for a refund and builds the request data from them. getRefundInfo
 * writes each bean's productId, specId and quantity as a JSON-style array. getTotalMoney adds up
 * each bean's calculateTotalMoney.
 */
package com.melbenix.shop.adapter.refund

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.SelectRefundGoodsBean
import app.image.glide.ImageRequests
import app.prefs.FormatUtils
import java.math.BigDecimal

//退换货-填写退货信息-商品
class SubmitRefundGoodsAdapter : BaseRecyclerAdapter<SelectRefundGoodsBean>(R.layout.item_submit_refund_goods) {

    /**
     * 退货商品信息
     */
    fun getRefundInfo(): String {
        // Built by hand: productId and specId are written quoted, quantity unquoted. The comma
        // after the last object is dropped at the end.
        return StringBuilder("[").apply {
            // With two beans the builder holds "[{…},{…},]", and replaceAfterLast swaps the ",]"
            // after the last brace for "]". With no beans the text is "[]", which has no brace, so
            // it comes back unchanged.
            data.forEach {
                append("{\"productId\":\"")
                append(it.productId)
                append("\",\"specId\":\"")
                append(it.specId)
                append("\",\"quantity\":")
                append(it.quantity)
                append("},")
            }
            append("]")
        }.toString().replaceAfterLast("}", "]")
    }

    /**
     * 退款总金额
     */
    fun getTotalMoney(): String {
        // The sum is kept in BigDecimal, so money amounts add without binary rounding. An empty
        // list gives "0".
        var result = BigDecimal(0)
        data.forEach {
            result = result.add(it.calculateTotalMoney())
        }
        return result.toString()
    }

    override fun convert(helper: BaseViewHolder, item: SelectRefundGoodsBean) {
        helper.setText(R.id.tv_name, item.name)
            .setText(R.id.tv_price, FormatUtils.formatPrice(item.price))
            .setText(R.id.tv_spec, item.specName)
            .setText(R.id.tv_num, "x${item.quantity}")
        helper.getView<ImageView>(R.id.iv_pic).also {
            ImageRequests.with(it)
                .load(item.image)
                .into(it)
        }
    }
}
