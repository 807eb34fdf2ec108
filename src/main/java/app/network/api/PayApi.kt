package app.network.api

import com.melbenix.shop.bean.PayChannelBean
import com.melbenix.shop.bean.PaySMSCodeBean
import com.melbenix.shop.bean.SelectPayData
import com.melbenix.shop.bean.WXPayResultBean
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: PayApi
 * Description: 支付相关接口
 */
interface PayApi {

    /**
     * 支付详情
     * @param orderId 订单ID
     * @return Observable<BaseResponse<SelectPayData>>
     */
    @GET("v1/detail")
    fun getPayInfo(
        @Query("orderId") orderId: String?,
    ): Observable<BaseResponse<SelectPayData>>

    /**
     * 余额支付短信验证码
     * @return Observable<BaseResponse<PaySMSCodeBean>>
     */
    @POST("v1/sendSmsCode")
    fun sendSmsCode(): Observable<BaseResponse<PaySMSCodeBean>>

    /**
     * 余额支付
     * @param orderId 订单ID
     * @param validationCode 验证码
     * @param payType 余额不足时其余部分: 1 微信, 2 支付宝
     * @return Observable<BaseResponse<PayChannelBean>>
     */
    @POST("v1/balance")
    @FormUrlEncoded
    fun payBalance(
        @Field("orderId") orderId: String?,
        @Field("validationCode") validationCode: String?,
        @Field("payType") payType: Int?,
    ): Observable<BaseResponse<PayChannelBean>>

    /**
     * 支付宝支付参数
     * @param orderId 订单ID
     * @return Observable<BaseResponse<PayChannelBean>>
     */
    @POST("v1/alipay")
    @FormUrlEncoded
    fun getAlipayInfo(
        @Field("orderId") orderId: String?,
    ): Observable<BaseResponse<PayChannelBean>>

    /**
     * 微信支付参数
     * @param orderId 订单ID
     * @return Observable<BaseResponse<WXPayResultBean>>
     */
    @POST("v1/wechat")
    @FormUrlEncoded
    fun getWechatInfo(
        @Field("orderId") orderId: String?,
    ): Observable<BaseResponse<WXPayResultBean>>
}
