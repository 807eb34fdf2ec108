/*
 * Names one group-buy category; checked is local selection state, false by default.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 拼团分类
 */
class GroupShoppingCategoryBean(
    var id: String? = null,
    var name: String? = null
) : Base() {
    var checked = false
}
