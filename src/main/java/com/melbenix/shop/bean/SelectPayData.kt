package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 支付详情
 */
class SelectPayData(
    var totalPrice: String? = null,
    var balance: String? = null,
    var unpaidPrice: String? = null,
    var payTypes: List<PayWayBean>? = null
) : Base()
