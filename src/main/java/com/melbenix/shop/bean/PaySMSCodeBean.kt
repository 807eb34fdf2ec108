package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 余额支付短信
 */
class PaySMSCodeBean(
    var mobile: String? = null,
    var validationCode: String? = null
) : Base()
