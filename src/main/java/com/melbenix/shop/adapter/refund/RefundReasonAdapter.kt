package com.melbenix.shop.adapter.refund

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.RefundReasonBean

//退换货-退货原因
class RefundReasonAdapter : BaseRecyclerAdapter<RefundReasonBean>(R.layout.item_refund_reason) {

    // Position of the checked reason, -1 when none is checked.
    private var checkedPosition = -1

    /**
     * Single selection: only the given position shows the check mark.
     */
    fun check(position: Int) {
        checkedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: RefundReasonBean) {
        helper.setText(R.id.tv_name, item.reason)
            .setGone(R.id.iv_check, helper.layoutPosition == checkedPosition)
    }
}
