package com.melbenix.shop.bean

import com.chad.library.adapter.base.entity.IExpandable
import com.melbenix.shop.base.Base

/**
 * 二级分类; its children are the expandable rows of the category page
 */
class CategoryDetailBean(
    var id: String? = null,
    var name: String? = null,
    var children: List<CategoryItemBean>? = null
) : Base(), IExpandable<CategoryItemBean> {
    override var isExpanded = false

    override val subItems: List<CategoryItemBean>?
        get() = children

    override val level: Int
        get() = 0
}
