/*
 * Describes one payment method with local checked state. iconResFor picks the icon from the id: 1
 * gives the wechat icon, 2 gives the alipay icon, and any other id gives the balance icon.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.R
import com.melbenix.shop.base.Base

/**
 * 支付方式: 1 微信, 2 支付宝, 3 余额
 */
class PayWayBean(
    var payTypeId: Int = 0,
    var payTypeName: String? = null,
    var payTypeLogo: String? = null,
    var balance: String? = null
) : Base() {
    var checked = false

    companion object {
        fun iconResFor(payTypeId: Int): Int {
            return when (payTypeId) {
                1 -> R.mipmap.pay_icon_wechat
                2 -> R.mipmap.pay_icon_alipay
                else -> R.mipmap.pay_icon_balance
            }
        }
    }
}
