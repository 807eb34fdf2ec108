/*
 * A single-choice list of refund reasons. check marks one reason and redraws the list, and convert
 * shows the check icon only on the checked reason.
 */
package com.melbenix.shop.adapter.refund

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.RefundReasonBean

//退换货-退货原因
class RefundReasonAdapter : BaseRecyclerAdapter<RefundReasonBean>(R.layout.item_refund_reason) {

    /**
     * Single selection: only the given position ends up checked.
     */
    fun check(position: Int) {
        // Every item is rewritten, so a position outside the list leaves no reason checked.
        data.forEachIndexed { index, refundReasonBean ->
            refundReasonBean.checked = index == position
        }
        // A full refresh is needed because both the newly checked row and the previously checked
        // one change.
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: RefundReasonBean) {
        helper.setText(R.id.tv_name, item.reason)
            .setGone(R.id.iv_check, item.checked)
    }
}
