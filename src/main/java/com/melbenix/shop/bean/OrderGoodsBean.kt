package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 确认订单商品
 */
class OrderGoodsBean(
    var name: String? = null,
    var image: String? = null,
    var unitPrice: String? = null,
    var orderQuantity: String? = null,
    var specName: String? = null
) : Base()
