package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 包裹中的商品
 */
class ExpressMultipleGoodsBean(
    var productName: String? = null,
    var specName: String? = null,
    var productImage: String? = null
) : Base()
