/*
 * Holds the order fields that list and detail responses share, generic over the product row type.
 * State labels come from EnumOrderState and EnumPostSaleState. isMultipleExpress needs at least
 * two packages. canInitiateRefund allows a refund when postSaleState is null or PSS_NORMAL.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单：列表与详情共有的字段，[G] 为商品类型
 */
open class OrderBean<G> : Base() {
    var id: String? = null
    var orderCode: String? = null
    var orderType: Int = 0
    var orderState: Int = 0
    var postSaleState: Int? = null
    var totalPrice: String? = null
    var unpaidPrice: String? = null
    var refundPrice: String? = null
    var logisticsId: String? = null
    var logisticsNum: Int = 0
    var products: List<G>? = null
    var refundProducts: List<G>? = null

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
}
