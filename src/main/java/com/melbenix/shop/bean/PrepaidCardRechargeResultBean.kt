package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 充值卡充值
 */
class PrepaidCardRechargeResultBean(
    var cardPrice: String? = null,
    var balance: String? = null
) : Base()
