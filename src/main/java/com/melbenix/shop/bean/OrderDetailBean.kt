package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单详情
 */
class OrderDetailBean(
    var id: String? = null,
    var products: List<OrderDetailGoodsBean>? = null,
    var refundProducts: List<OrderDetailGoodsBean>? = null,
    var images: List<RemoteFileBean>? = null,
    var refundDesc: String? = null,
    var refundReason: Int? = null,
    var refundPrice: String? = null
) : Base() {
    fun listImages(): List<RemoteFileBean>? {
        return images
    }
}
