/*
 * A top-level category with its second-level children and a checked flag.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 一级分类
 */
class CategoryBean(
    var id: String? = null,
    var name: String? = null,
    var children: List<CategoryDetailBean>? = null
) : Base() {
    var checked = false
}
