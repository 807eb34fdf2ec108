package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 确认订单
 */
class ConfirmOrderBean(
    var products: List<OrderGoodsBean>? = null,
    var fees: List<OrderAmountBean>? = null,
    var orderPriceTotal: String? = null,
    var defaultReceiver: AddressBean? = null,
    var isNeedClearance: Boolean = false,
    var couponsAvailable: List<CouponBean>? = null,
    var couponsUnAvailable: List<CouponBean>? = null,
    var deliverTypes: List<ExpressTypeBean>? = null
) : Base()
