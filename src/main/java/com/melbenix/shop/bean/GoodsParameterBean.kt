package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 商品参数
 */
class GoodsParameterBean(
    var name: String? = null,
    var value: String? = null
) : Base()
