/*
 * Shows one keyword per row, taken from plain strings or from hot-keyword beans.
 */
package com.melbenix.shop.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.SearchHotKeyBean

/**
 * 搜索记录适配器
 *
 */
class SearchHistoryAdapter<T> : BaseRecyclerAdapter<T>(R.layout.item_search_history) {

    /**
     * is String? also matches null, which sets the text to null; any other type leaves the row's
     * previous text.
     */
    override fun convert(helper: BaseViewHolder, item: T?) {
        when (item) {
            is String? -> helper.setText(R.id.tv_keyword, item)
            is SearchHotKeyBean -> helper.setText(R.id.tv_keyword, item.wordName)
        }
    }
}
