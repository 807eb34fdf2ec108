package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 筛选分组 ("品牌" or "促销"); its entries are the expandable rows
 */
class GoodsFilterGroupBean(
    var groupName: String? = null,
    var data: List<GoodsFilterBean>? = null
) : Base() {
    var isExpanded = false

    val subItems: List<GoodsFilterBean>?
        get() = data

    val level: Int
        get() = 0
}
