package com.melbenix.shop.bean

import com.google.gson.annotations.SerializedName
import com.melbenix.shop.base.Base

/**
 * 微信支付参数 (the fields of WeChat's PayReq)
 */
class WXPayResultBean(
    @SerializedName("appid") var appId: String? = null,
    @SerializedName("partnerid") var partnerId: String? = null,
    @SerializedName("prepayid") var prepayId: String? = null,
    @SerializedName("package") var packageValue: String? = null,
    @SerializedName("noncestr") var nonceStr: String? = null,
    @SerializedName("timestamp") var timeStamp: String? = null,
    var sign: String? = null
) : Base()
