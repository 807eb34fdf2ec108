/*
 * Lists category names as checkable text rows, where check() leaves at most one bean checked and
 * convert() copies each bean's flag into its CheckedTextView.
 */
package com.melbenix.shop.adapter.category

import android.widget.CheckedTextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.CategoryBean

class CategoryNameAdapter : BaseRecyclerAdapter<CategoryBean>(R.layout.item_category_name) {

    fun check(position: Int) {
        data.forEachIndexed { index, item ->
            val checked = item.checked
            item.checked = index == position
            // Only rows whose flag changed are redrawn, so moving the check from 0 to 2 notifies
            // rows 0 and 2; an out-of-range position unchecks every row.
            if (checked != item.checked) {
                notifyItemChanged(index)
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: CategoryBean) {
        (helper.itemView as CheckedTextView).apply {
            text = item.name
            isChecked = item.checked
        }
    }
}
