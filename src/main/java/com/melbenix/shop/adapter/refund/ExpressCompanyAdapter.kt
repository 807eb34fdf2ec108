/*
 * A single-choice list of courier companies. Tapping a row checks it and unchecks all others, and
 * getCheckItem reports the current choice.
 */
package com.melbenix.shop.adapter.refund

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.ExpressCompanyBean

//退换货-申请退换货-快递公司
class ExpressCompanyAdapter :
    BaseRecyclerAdapter<ExpressCompanyBean>(R.layout.item_express_company) {

    fun check(position: Int) {
        // Only the bean at position ends up checked. A position outside the list, such as -1,
        // leaves none checked. The full refresh then redraws every check mark.
        data.forEachIndexed { index, expressCompanyBean ->
            expressCompanyBean.checked = index == position
        }
        notifyDataSetChanged()
    }

    fun getCheckItem(): ExpressCompanyBean? {
        // Returns the first checked bean, or null when none is checked.
        return data.filter {
            it.checked
        }.firstOrNull()
    }

    override fun convert(helper: BaseViewHolder, item: ExpressCompanyBean) {
        helper.setText(R.id.tv_name, item.courierName)
            .setGone(R.id.iv_check, item.checked)
            .itemView.setOnClickListener {
                // adapterPosition is read at click time, so it gives the row's current place
                // rather than its place at bind time.
                check(helper.adapterPosition)
            }
    }
}
