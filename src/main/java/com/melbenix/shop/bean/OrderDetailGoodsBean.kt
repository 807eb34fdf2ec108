package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单详情商品
 */
class OrderDetailGoodsBean(
    var productId: String? = null,
    var specId: String? = null,
    var name: String? = null,
    var image: String? = null,
    var unitPrice: String? = null,
    var price: String? = null,
    var orderQuantity: String? = null,
    var quantity: String? = null,
    var specName: String? = null,
    var postSaleStateDesc: String? = null,
    var isHasRefundHistory: Boolean = false
) : Base()
