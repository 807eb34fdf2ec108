/*
 * Holds one fee line of an order; hasDesc is false when desc is null or empty.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 订单费用
 */
class OrderAmountBean(
    var feeName: String? = null,
    var feePrice: String? = null,
    var desc: String? = null,
    var url: String? = null
) : Base() {
    fun hasDesc(): Boolean {
        return !desc.isNullOrEmpty()
    }
}
