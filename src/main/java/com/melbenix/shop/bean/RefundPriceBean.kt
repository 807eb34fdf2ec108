package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 退款金额
 */
class RefundPriceBean(
    var refundPrice: String? = null
) : Base()
