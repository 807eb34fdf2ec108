/*
 * Renders menu entries of any type as text rows, with a divider flag that singles out the last
 * row.
 */
package com.melbenix.shop.adapter

import app.coupon.MenuTextProvider
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter

class BottomSheetMenuAdapter<T>
    : BaseRecyclerAdapter<T>(R.layout.item_bottom_sheet_menu) {

    override fun convert(helper: BaseViewHolder, item: T?) {
        // Character sequences show as given, MenuTextProvider items supply their own text, and
        // anything else falls back to toString.
        helper.setText(R.id.tv_action, when (item) {
                    is CharSequence -> item
                    is MenuTextProvider -> item.getMenuText()
                    else -> item.toString()
                })
        // The flag is false only for the last row, so its divider differs from all others.
        helper.setGone(R.id.v_dividing_line, helper.layoutPosition != itemCount - 1)
    }
}
