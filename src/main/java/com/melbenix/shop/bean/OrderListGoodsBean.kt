package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单商品
 */
class OrderListGoodsBean(
    var name: String? = null,
    var image: String? = null,
    var unitPrice: String? = null,
    var orderQuantity: String? = null,
    var specName: String? = null,
    var isHasRefundHistory: Boolean = false,
    var postSaleStateDesc: String? = null
) : Base()
