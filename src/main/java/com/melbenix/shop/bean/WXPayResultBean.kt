package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 微信支付参数
 */
class WXPayResultBean(
    var appid: String? = null,
    var partnerid: String? = null,
    var prepayid: String? = null,
    var packageValue: String? = null,
    var noncestr: String? = null,
    var timestamp: String? = null,
    var sign: String? = null
) : Base()
