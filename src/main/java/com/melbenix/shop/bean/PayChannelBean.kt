/*
 * Holds payment parameters from the server. toWXPayResultBean passes them by position, so the
 * argument order must match WXPayResultBean's constructor, from appid to sign.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 支付参数
 */
class PayChannelBean(
    var body: String? = null,
    var sign: String? = null,
    var appid: String? = null,
    var partnerid: String? = null,
    var prepayid: String? = null,
    var packageValue: String? = null,
    var noncestr: String? = null,
    var timestamp: String? = null
) : Base() {
    fun toWXPayResultBean(): WXPayResultBean {
        return WXPayResultBean(appid, partnerid, prepayid, packageValue, noncestr, timestamp, sign)
    }
}
