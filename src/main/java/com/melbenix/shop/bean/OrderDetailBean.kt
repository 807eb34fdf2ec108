/*
 * Adds consignee, address, creation time, fee lines, images and refund fields to OrderBean, using
 * detail goods as the product type.
 */
package com.melbenix.shop.bean

/**
 * 订单详情
 */
class OrderDetailBean : OrderBean<OrderDetailGoodsBean>() {
    var consignee: String? = null
    var phone: String? = null
    var fullAddress: String? = null
    var createdTime: String? = null
    var fees: List<OrderAmountBean>? = null
    var images: List<RemoteFileBean>? = null
    var refundDesc: String? = null
    var refundReason: Int? = null

    fun listImages(): List<RemoteFileBean>? {
        return images
    }
}
