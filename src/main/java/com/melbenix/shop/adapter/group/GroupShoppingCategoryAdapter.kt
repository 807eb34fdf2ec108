/*
 * Holds a list of categories where calling check with true leaves exactly one item checked. Each
 * item is drawn as a TextView whose selected state mirrors its checked flag.
 */
package com.melbenix.shop.adapter.group

import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GroupShoppingCategoryBean

class GroupShoppingCategoryAdapter : BaseRecyclerAdapter<GroupShoppingCategoryBean>(R.layout.item_balance_category) {

    // checking an item unchecks all others; unchecking only affects the given item
    fun check(position: Int, check: Boolean) {
        // For example, with three items, check(1, true) leaves [false, true, false] and redraws
        // every row. A position outside the list leaves nothing checked.
        if (check) {
            data.forEachIndexed { index, bean ->
                bean.checked = position == index
            }
            notifyDataSetChanged()
        } else {
            // An out-of-range position throws here, unlike in the true branch.
            data[position].checked = check
            notifyItemChanged(position)
        }
    }

    override fun convert(helper: BaseViewHolder, item: GroupShoppingCategoryBean) {
        // The cast requires the root view of the item layout to be a TextView.
        val tvCategory = helper.itemView as TextView
        tvCategory.text = item.name
        tvCategory.isSelected = item.checked
    }
}
