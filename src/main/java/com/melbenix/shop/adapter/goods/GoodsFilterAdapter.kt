/*
 * Shows filter options as a multi-type list of group headers, their entries and divider rows, with
 * headers folding their entries in and out. Tapping an entry toggles its selection; selecting one
 * clears every sibling with a different key in the same parent group, so each group normally keeps
 * one choice. The two getters read those choices back by scanning the top-level groups for a fixed
 * name, and resetSelected clears every choice before a full redraw.
 */
package com.melbenix.shop.adapter.goods

import android.widget.Button
import android.widget.CheckedTextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GoodsFilterBean
import com.melbenix.shop.bean.GoodsFilterGroupBean

class GoodsFilterAdapter : BaseRecyclerAdapter<Any>(null) {
    init {
        // groups, their entries and dividers each get their own view type
        setMultiTypeDelegate {
            when (it) {
                is GoodsFilterGroupBean -> ITEM_GROUP
                is GoodsFilterBean -> ITEM_ITEM
                else -> ITEM_NONE
            }
        }
                .registerItemType(ITEM_GROUP, R.layout.item_filter_group)
                .registerItemType(ITEM_ITEM, R.layout.item_filter_item)
                .registerItemType(ITEM_NONE, R.layout.view_dividing_line)
    }

    /**
     * Group rows are added to the types the base adapter already treats as fixed.
     */
    override fun isFixedViewType(type: Int): Boolean {
        return type == ITEM_GROUP || super.isFixedViewType(type)
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        when (getItemViewType(helper.layoutPosition)) {
            ITEM_GROUP -> {
                // Headers take the full row width even when the list lays out entries in columns.
                setFullSpan(helper)
                val cbGroup = helper.itemView as CheckedTextView
                item as GoodsFilterGroupBean
                cbGroup.text = item.groupName
                cbGroup.isChecked = item.isExpanded
                // The listener reads helper.layoutPosition when the tap happens, not when the row
                // was bound, so it still points at this header after rows above it are expanded or
                // collapsed.
                cbGroup.setOnClickListener {
                    if (item.isExpanded) {
                        collapse(helper.layoutPosition)
                    } else {
                        expand(helper.layoutPosition)
                    }
                }
            }
            ITEM_ITEM -> {
                item as GoodsFilterBean
                val cbItem = helper.itemView as Button
                cbItem.text = item.name
                cbItem.isSelected = item.selected
                cbItem.setOnClickListener {
                    // The flag is flipped on the shared bean, so the group's data list sees the
                    // change without any copying.
                    item.selected = !item.selected
                    if (item.selected) {
                        val parentPosition = getParentPosition(item)
                        // A negative parent position means the entry has no parent group, and only
                        // the tapped entry changes.
                        if (parentPosition >= 0) {
                            val group = getItem(parentPosition)
                            if (group is GoodsFilterGroupBean) {
                                group.data?.forEach {
                                    // Siblings are compared by key, so a sibling sharing the
                                    // tapped entry's key stays selected.
                                    if (it.key != item.key) {
                                        it.selected = false
                                    }
                                }
                            }
                        }
                        // Sibling rows may have changed too, so the whole list is redrawn rather
                        // than one row.
                        notifyDataSetChanged()
                    } else {
                        // Deselecting touches only this entry, so refreshing its own row is
                        // enough.
                        notifyItemChanged(helper.adapterPosition)
                    }
                }
            }
        }
    }

    fun getSelectedPromotesId(): String? {
        // The non-local return inside forEach exits the function with the first selected key of
        // the first matching group; null means no such group or nothing selected.
        val promotesGroup = data.filter { it is GoodsFilterGroupBean && it.groupName == "促销" }
        promotesGroup.forEach {
            (it as GoodsFilterGroupBean).data?.filter {
                it.selected
            }?.forEach { return it.key }
        }
        return null
    }

    fun getSelectedBrandId(): String? {
        val brandGroup = data.filter { it is GoodsFilterGroupBean && it.groupName == "品牌" }
        brandGroup.forEach {
            (it as GoodsFilterGroupBean).data?.filter {
                it.selected
            }?.forEach { return it.key }
        }
        return null
    }

    fun resetSelected() {
        // Entries are cleared both inside their groups and where they appear as top-level rows.
        data.forEach {
            if (it is GoodsFilterGroupBean) {
                it.data?.forEach { item -> item.selected = false }
            } else if (it is GoodsFilterBean) {
                it.selected = false
            }
        }
        notifyDataSetChanged()
    }

    companion object {
        const val ITEM_GROUP = 1
        const val ITEM_ITEM = 2
        const val ITEM_NONE = 0
    }
}
