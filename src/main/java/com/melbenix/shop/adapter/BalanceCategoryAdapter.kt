/*
 * Shows balance categories as selectable text rows; check keeps a single checked row when
 * checking, and getCheckedItem reads the selection back.
 */
package com.melbenix.shop.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.BalanceCategoryBean

class BalanceCategoryAdapter: BaseRecyclerAdapter<BalanceCategoryBean>(R.layout.item_balance_category) {

    /**
     * Checking clears every other row and refreshes all, so checking 2 after 0 leaves only 2
     * checked; unchecking touches just that row.
     */
    fun check(position: Int, checked: Boolean) {
        if (checked) {
            data.forEachIndexed { index, bean ->
                bean.checked = position == index
            }
            notifyDataSetChanged()
        } else {
            data[position].checked = checked
            notifyItemChanged(position)
        }
    }

    /**
     * Returns the first checked bean in data order, or null when none is checked.
     */
    fun getCheckedItem(): BalanceCategoryBean? {
        val list = ArrayList<BalanceCategoryBean>()
        data.forEach {
            if (it.checked) {
                list.add(it)
            }
        }
        return if (list.isEmpty()) null else list[0]
    }


    override fun convert(helper: BaseViewHolder, item: BalanceCategoryBean) {
        val textView = helper.itemView as TextView
        textView.text = item.nameString
        // The view's selected state mirrors checked so the chosen row draws differently.
        textView.isSelected = item.checked

    }
}
