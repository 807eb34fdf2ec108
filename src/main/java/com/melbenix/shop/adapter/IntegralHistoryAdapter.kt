/*
 * Fills item_integral_history for each points record: its description, its creation time and its
 * change value, each put into the view as it comes from the bean.
 */
package com.melbenix.shop.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.IntegralHistoryBean

/**
 * Points history rows: description, time and the change of points.
 */
class IntegralHistoryAdapter : BaseRecyclerAdapter<IntegralHistoryBean>(R.layout.item_integral_history) {

    override fun convert(helper: BaseViewHolder, item: IntegralHistoryBean) {
        helper.setText(R.id.tv_desc, item.desc)
                .setText(R.id.tv_time, item.createdTime)
                .setText(R.id.tv_value, item.changeValue)
    }
}
