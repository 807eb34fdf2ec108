package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 在线充值
 */
class OnlineRechargeResultBean(
    var orderId: String? = null
) : Base()
