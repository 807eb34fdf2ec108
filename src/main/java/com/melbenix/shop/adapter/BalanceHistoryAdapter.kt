/*
 * Fills item_balance_history for each balance-stream record. The type code becomes text through
 * EnumBalanceHistoryType, and the amount string goes through FormatUtils.formatPrice.
 */
package com.melbenix.shop.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.BalanceHistoryBean
import com.melbenix.shop.bean.EnumBalanceHistoryType
import app.prefs.FormatUtils

/**
 * Balance stream rows: type, description, time and amount.
 */
class BalanceHistoryAdapter : BaseRecyclerAdapter<BalanceHistoryBean>(R.layout.item_balance_history) {

    /**
     * BaseQuickAdapter calls this for every bound row, and each setText returns the same holder so
     * the calls chain.
     */
    override fun convert(helper: BaseViewHolder, item: BalanceHistoryBean) {
        helper.setText(R.id.tv_type, EnumBalanceHistoryType.getString(item.typeCode))
                .setText(R.id.tv_desc, item.desc)
                .setText(R.id.tv_time, item.createdTime)
                .setText(R.id.tv_amount, FormatUtils.formatPrice(item.amount))
    }
}
