package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 二级分类; its children are the expandable rows of the category page
 */
class CategoryDetailBean(
    var id: String? = null,
    var name: String? = null,
    var children: List<CategoryItemBean>? = null
) : Base() {
    var isExpanded = false

    val subItems: List<CategoryItemBean>?
        get() = children

    val level: Int
        get() = 0
}
