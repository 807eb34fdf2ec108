package app.wxapi.callback

import com.melbenix.shop.bean.WXPayResultBean
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Description:微信支付, the result comes back through WXPayEntryActivity
 */
object WechatPayHelper {

    // Callback of the payment in progress, used once.
    private var callback: WxResultCallback? = null

    fun pay(api: IWXAPI, bean: WXPayResultBean, callback: (BaseResp?) -> Unit) {
        this.callback = object : WxResultCallback {
            override fun onResp(resp: BaseResp?) = callback(resp)
        }
        val req = PayReq()
        req.appId = bean.appid
        req.partnerId = bean.partnerid
        req.prepayId = bean.prepayid
        req.packageValue = bean.packageValue
        req.nonceStr = bean.noncestr
        req.timeStamp = bean.timestamp
        req.sign = bean.sign
        api.sendReq(req)
    }

    /**
     * Called by WXPayEntryActivity with WeChat's answer.
     */
    fun onResp(resp: BaseResp?) {
        callback?.onResp(resp)
        callback = null
    }
}
