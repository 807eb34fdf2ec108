package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 商品促销
 */
class GoodsPromotionBean(
    var name: String? = null,
    var desc: String? = null,
    var url: String? = null
) : Base()
