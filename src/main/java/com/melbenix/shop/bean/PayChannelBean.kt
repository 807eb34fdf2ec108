package com.melbenix.shop.bean

import com.google.gson.annotations.SerializedName
import com.melbenix.shop.base.Base

/**
 * 支付参数
 */
class PayChannelBean(
    var body: String? = null,
    var sign: String? = null,
    @SerializedName("appid") var appId: String? = null,
    @SerializedName("partnerid") var partnerId: String? = null,
    @SerializedName("prepayid") var prepayId: String? = null,
    @SerializedName("package") var packageValue: String? = null,
    @SerializedName("noncestr") var nonceStr: String? = null,
    @SerializedName("timestamp") var timeStamp: String? = null
) : Base() {
    fun toWXPayResultBean(): WXPayResultBean {
        return WXPayResultBean(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign)
    }
}
