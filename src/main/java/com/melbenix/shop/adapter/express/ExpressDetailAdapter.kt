/*
 * Shows a shipment's track in item_express_detail, one row per LogisticsHistoryBean with its
 * description and time.
 */
package com.melbenix.shop.adapter.express

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.LogisticsHistoryBean

//物流详情-物流轨迹
class ExpressDetailAdapter : BaseRecyclerAdapter<LogisticsHistoryBean>(R.layout.item_express_detail) {

    override fun convert(helper: BaseViewHolder, item: LogisticsHistoryBean) {
        helper.setText(R.id.tv_desc, item.desc)
            .setText(R.id.tv_time, item.time)
    }
}
