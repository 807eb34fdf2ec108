/*
 * One refund reason and its value, with local checked selection state.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 退款原因
 */
class RefundReasonBean(
    var reason: String = "",
    var value: Int = 0
) : Base() {
    var checked = false
}
