package com.melbenix.shop.bean

import com.chad.library.adapter.base.entity.IExpandable
import com.melbenix.shop.base.Base

/**
 * 筛选分组 ("品牌" or "促销"); its entries are the expandable rows
 */
class GoodsFilterGroupBean(
    var groupName: String? = null,
    var data: List<GoodsFilterBean>? = null
) : Base(), IExpandable<GoodsFilterBean> {
    override var isExpanded = false

    override val subItems: List<GoodsFilterBean>?
        get() = data

    override val level: Int
        get() = 0
}
