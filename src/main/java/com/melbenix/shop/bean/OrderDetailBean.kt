package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单详情
 */
class OrderDetailBean(
    var id: String? = null,
    var orderCode: String? = null,
    var orderType: Int = 0,
    var orderState: Int = 0,
    var postSaleState: Int? = null,
    var consignee: String? = null,
    var phone: String? = null,
    var fullAddress: String? = null,
    var createdTime: String? = null,
    var totalPrice: String? = null,
    var unpaidPrice: String? = null,
    var logisticsId: String? = null,
    var logisticsNum: Int = 0,
    var products: List<OrderDetailGoodsBean>? = null,
    var refundProducts: List<OrderDetailGoodsBean>? = null,
    var fees: List<OrderAmountBean>? = null,
    var images: List<RemoteFileBean>? = null,
    var refundDesc: String? = null,
    var refundReason: Int? = null,
    var refundPrice: String? = null
) : Base() {
    val refundStateString: String
        get() = EnumPostSaleState.getString(postSaleState)

    fun getStateString(): String {
        return EnumOrderState.getString(orderState)
    }

    /** 多个包裹 */
    fun isMultipleExpress(): Boolean {
        return logisticsNum > 1
    }

    /** 没有进行中的售后时可以申请退货 */
    fun canInitiateRefund(): Boolean {
        return postSaleState == null || postSaleState == EnumPostSaleState.PSS_NORMAL
    }

    fun listImages(): List<RemoteFileBean>? {
        return images
    }
}
