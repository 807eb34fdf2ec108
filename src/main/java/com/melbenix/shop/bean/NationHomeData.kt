package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 国家馆首页
 */
class NationHomeData(
    var pavilions: List<NationRegionBean>? = null,
    var brands: List<NationBrandBean>? = null,
    var favorites: List<GoodsBean>? = null
) : Base()
