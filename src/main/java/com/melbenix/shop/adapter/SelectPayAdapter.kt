/*
 * Lists payment methods as a single-choice list. Tapping a row calls check, which marks only that
 * row, passes the checked item to the callback set through doOnCheckChange and rebinds every row.
 * enableBalancePay can disable the row for pay type 3, and each icon falls back to a local
 * resource chosen by pay type.
 */
package com.melbenix.shop.adapter

import android.widget.ImageView
import app.prefs.setSelected
import app.prefs.formatPrice
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.PayWayBean

/**
 * 选择支付方式适配器
 *
 */
class SelectPayAdapter : BaseRecyclerAdapter<PayWayBean>(R.layout.item_select_pay) {

    private var onCheckChange: ((PayWayBean?) -> Unit)? = null

    /**
     * Read only at bind time, so a change shows after the rows are rebound.
     */
    var enableBalancePay = true

    override fun convert(helper: BaseViewHolder, item: PayWayBean) {
        helper.setSelected(R.id.iv_check, item.checked)
                .setText(R.id.tv_pay_way, getPayNameText(item))
                .itemView
                .run {
                    // Rows for pay type 3 are enabled only while enableBalancePay is true.
                    isEnabled = enableBalancePay || item.payTypeId != 3
                    setOnClickListener {
                        check(helper.layoutPosition)
                    }
                }

        val payTypeIconIv = helper.getView<ImageView>(R.id.iv_icon)
        payTypeIconIv?.let {
            // A missing logo uses the local icon directly; otherwise that same icon covers
            // loading, failure and a null model.
            if (item.payTypeLogo.isNullOrEmpty()) {
                it.setImageResource(PayWayBean.iconResFor(item.payTypeId))
            } else {
                ImageRequests.with(it)
                        .load(item.payTypeLogo)
                        .placeholder(PayWayBean.iconResFor(item.payTypeId))
                        .error(PayWayBean.iconResFor(item.payTypeId))
                        .fallback(PayWayBean.iconResFor(item.payTypeId))
                        .into(it)
            }

        }

    }

    private fun getPayNameText(item: PayWayBean): String? {
        return when {
            // Pay type 3 with a non-empty balance shows the name followed by the formatted balance
            // in brackets; every other case shows only the name.
            item.payTypeId == 3
                    && item.balance != null && item.balance!!.isNotEmpty() ->
                "${item.payTypeName}(${formatPrice(item.balance)})"
            else -> {
                item.payTypeName
            }
        }
    }

    fun check(position: Int) {
        var checkPayWay: PayWayBean? = null
        // Exactly one item ends up checked when the position is inside the list; an out-of-range
        // position clears all of them, and the callback then gets null.
        data.forEachIndexed { index, payWay ->
            payWay.checked = position == index
            if (payWay.checked) {
                checkPayWay = payWay
            }
        }
        onCheckChange?.invoke(checkPayWay)
        notifyDataSetChanged()
    }

    /**
     * 设置选中项改变回调
     */
    fun doOnCheckChange(action: ((checkedItem: PayWayBean?) -> Unit)) {
        this.onCheckChange = action
    }

    fun getCheckPayWay(): PayWayBean? {
        // Returns the first checked item, or null when none is checked.
        return data.filter { it.checked }.firstOrNull()
    }
}
