/*
 * Shows help-center questions grouped under headers that expand and collapse, with divider rows
 * for any other object. ItemTypeResolver maps each data object to a view type, and init binds each
 * type to its own layout, which is why the base constructor gets no single layout. Tapping a group
 * header toggles its children in place, and tapping a question opens its detail screen with the
 * question's id.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.HelpCenterQuestionBean
import com.melbenix.shop.bean.HelpCenterQuestionGroup
import com.melbenix.shop.ui.activity.help.QuestionDetailActivity

class HelpCenterAdapter : BaseRecyclerAdapter<Any>(null) {

    init {
        setMultiTypeDelegate(ItemTypeResolver.instance)
                .registerItemType(ITEM_GROUP, R.layout.item_help_center_group)
                .registerItemType(ITEM_ITEM, R.layout.item_help_center_item)
                .registerItemType(ITEM_NONE, R.layout.view_dividing_line)
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        when (getItemViewType(helper.layoutPosition)) {
            ITEM_GROUP -> {
                // Group headers stretch across every column when the list uses a multi-column
                // layout.
                setFullSpan(helper)
                val group = item as HelpCenterQuestionGroup
                helper.setText(R.id.tv_group, group.groupName)
                        .setChecked(R.id.tv_group, group.isExpanded)
                        .getView<View>(R.id.tv_group).setOnClickListener {
                    if (group.isExpanded) {
                        collapse(helper.layoutPosition)
                    } else {
                        expand(helper.layoutPosition)
                    }
                }
            }
            ITEM_ITEM -> {
                val question = item as HelpCenterQuestionBean
                // The question layout's root view is itself the TextView, so the whole row takes
                // the title and the tap.
                val textView = helper.itemView as TextView
                textView.text = question.questionTitle
                textView.setOnClickListener {
                    QuestionDetailActivity.start(mContext, question.id)
                }
            }
        }
    }

    /**
     * Marks group headers as fixed view types, in addition to those the base class already
     * reports.
     */
    override fun isFixedViewType(type: Int): Boolean {
        return type == ITEM_GROUP || super.isFixedViewType(type)
    }

    // Maps an item to its view type: group, question or divider.
    private class ItemTypeResolver private constructor() : (Any?) -> Int {

        /**
         * An object that is neither a group nor a question gets ITEM_NONE and the divider layout.
         * A question yields ITEM_ITEM after the first two checks return null.
         */
        override fun invoke(item: Any?) = ITEM_NONE.takeIf { item !is HelpCenterQuestionGroup && item !is HelpCenterQuestionBean }
                ?: ITEM_GROUP.takeIf { item is HelpCenterQuestionGroup }
                ?: ITEM_ITEM.takeIf { item is HelpCenterQuestionBean } ?: ITEM_NONE

        companion object {
            val instance = ItemTypeResolver()
        }
    }

    companion object {
        const val ITEM_NONE = 0
        const val ITEM_GROUP = 1
        const val ITEM_ITEM = 2
    }
}
