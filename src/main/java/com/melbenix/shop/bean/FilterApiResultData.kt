package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 搜索筛选条件: brands and promotions, each entry {name, key}
 */
class FilterApiResultData(
    var brands: List<GoodsFilterBean>? = null,
    var promotes: List<GoodsFilterBean>? = null
) : Base() {
    fun listFilterGroup(): List<GoodsFilterGroupBean>? {
        return mutableListOf(GoodsFilterGroupBean("品牌", brands), GoodsFilterGroupBean("促销", promotes))
    }
}
