package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单
 */
class OrderListBean(
    var id: String? = null,
    var orderCode: String? = null,
    var orderType: Int = 0,
    var orderState: Int = 0,
    var postSaleState: Int? = null,
    var totalPrice: String? = null,
    var unpaidPrice: String? = null,
    var refundPrice: String? = null,
    var logisticsId: String? = null,
    var logisticsNum: Int = 0,
    var products: List<OrderListGoodsBean>? = null,
    var refundProducts: List<OrderListGoodsBean>? = null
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

    fun hasExpress(): Boolean {
        return logisticsNum > 0
    }

    /** 没有进行中的售后时可以申请退货 */
    fun canInitiateRefund(): Boolean {
        return postSaleState == null || postSaleState == EnumPostSaleState.PSS_NORMAL
    }
}
