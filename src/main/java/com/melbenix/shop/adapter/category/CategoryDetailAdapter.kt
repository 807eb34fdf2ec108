/*
 * Shows a category's contents as one mixed list in which CategoryDetailBean entries become
 * full-width title rows, CategoryItemBean entries become clickable image tiles, and any other
 * object becomes a dividing line. The type picked in init chooses the layout, and convert uses it
 * again to choose the cast and binding, so the class checks and the casts must stay in step.
 */
package com.melbenix.shop.adapter.category

import android.widget.ImageView
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.CategoryDetailBean
import com.melbenix.shop.bean.CategoryItemBean
import com.melbenix.shop.ui.activity.search.SearchResultActivity

class CategoryDetailAdapter : BaseRecyclerAdapter<Any>(null) {

    companion object {
        const val ITEM_NONE = 0
        const val ITEM_TITLE = 1
        const val ITEM_ITEM = 2
    }

    init {
        // picks the view type from the item's class
        setMultiTypeDelegate { item ->
            when (item) {
                is CategoryDetailBean -> ITEM_TITLE
                is CategoryItemBean -> ITEM_ITEM
                else -> ITEM_NONE
            }
        }
                .registerItemType(ITEM_TITLE, R.layout.item_category_title)
                .registerItemType(ITEM_ITEM, R.layout.item_category)
                .registerItemType(ITEM_NONE, R.layout.view_dividing_line)
    }

    /**
     * ITEM_TITLE is added to the base's fixed view types, and every other type defers to the base.
     */
    override fun isFixedViewType(type: Int): Boolean {
        return type == ITEM_TITLE || super.isFixedViewType(type)
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The type is read back from the row's position, not from the item's class; ITEM_NONE rows
        // fall through with nothing bound.
        when (getItemViewType(helper.layoutPosition)) {
            ITEM_TITLE -> {
                // Makes the title row span all columns instead of one cell.
                setFullSpan(helper)
                val data = item as CategoryDetailBean
                helper.setText(R.id.tv_title, data.name)
            }
            ITEM_ITEM -> {
                val data = item as CategoryItemBean
                helper.setText(R.id.tv_name, data.name)
                        .itemView.setOnClickListener {
                            SearchResultActivity.start(mContext, data.name, data.id)
                        }
                val ivPic = helper.getView<ImageView>(R.id.iv_pic)
                ImageRequests.with(ivPic).load(data.img).into(ivPic)
            }
        }
    }

}
