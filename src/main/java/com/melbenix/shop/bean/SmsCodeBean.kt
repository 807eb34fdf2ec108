package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 短信验证码
 */
class SmsCodeBean(
    var validationCode: String? = null
) : Base()
