/*
 * Binds clearance-record rows with the name, the audit status text and the ID number, and colours
 * the status by auditState. pickMode hides the delete button and the divider. The edit button
 * appears only outside pick mode and only for rejected records.
 */
package com.melbenix.shop.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.ClearanceBean

class ClearanceListAdapter(
        private val pickMode: Boolean
) : BaseRecyclerAdapter<ClearanceBean>(R.layout.item_cleanance_list) {

    private fun getTextColor(bean: ClearanceBean): Int {
        // Only states "1" and "3" get their own colours; any other value uses the default colour.
        return when (bean.auditState) {
            "1" -> Color.parseColor("#F18D00")
            "3" -> Color.parseColor("#F31515")
            else -> Color.parseColor("#666666")
        }
    }

    override fun convert(helper: BaseViewHolder, item: ClearanceBean) {
        helper.setText(R.id.tv_name, item.realName)
            .setText(R.id.tv_status, item.auditStateDesc)
            .setText(R.id.tv_num, "身份证  " + item.idCardNum)
            .setTextColor(R.id.tv_status, getTextColor(item))
            .addOnClickListener(R.id.tv_edit)
            .addOnClickListener(R.id.tv_delete)
            .setGone(R.id.tv_delete, !pickMode)
            .setGone(R.id.view_divider, !pickMode)
            .setGone(R.id.tv_edit, !pickMode && item.isReject)
    }
}
