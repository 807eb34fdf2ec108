/*
 * Callback that hands a possibly null SDK BaseResp to its implementer.
 */
package app.wxapi.callback

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Description:实现回调的接口
 */
interface WxResultCallback {
    fun onResp(resp: BaseResp?)
}
