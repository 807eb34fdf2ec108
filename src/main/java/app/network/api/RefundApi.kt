package app.network.api

import com.melbenix.shop.bean.RefundPriceBean
import com.melbenix.shop.bean.SelectRefundGoodsBean
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: RefundApi
 * Description: 退款相关接口
 */
interface RefundApi {

    /**
     * 获取可退商品列表
     * @param id ID
     * @return Observable<BaseResponse<List<SelectRefundGoodsBean>>> 可退商品列表
     */
    @GET("v1/product/list")
    fun listRefundGoods(
        @Query("id") id: String?,
    ): Observable<BaseResponse<List<SelectRefundGoodsBean>>>

    /**
     * 获取退款金额
     * @param orderId 订单ID
     * @param refundInfo 退款商品信息
     * @return Observable<BaseResponse<RefundPriceBean>> 退款金额信息
     */
    @GET("v1/refundPrice")
    fun getRefundPrice(
        @Query("orderId") orderId: String?,
        @Query("refundInfo") refundInfo: String?,
    ): Observable<BaseResponse<RefundPriceBean>>

    /**
     * 提交退款申请
     * @param orderId 订单ID
     * @param refundInfo 退款商品信息
     * @param refundReason 退款原因
     * @param refundDesc 退款描述
     * @param imgs 退款凭证图片
     * @return Observable<BaseResponse<Any>> 提交结果
     */
    @POST("v1/submit")
    @FormUrlEncoded
    fun submitRefund(
        @Field("orderId") orderId: String?,
        @Field("refundInfo") refundInfo: String?,
        @Field("refundReason") refundReason: Int?,
        @Field("refundDesc") refundDesc: String?,
        @Field("imgs") imgs: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 发货
     * @param orderId 订单ID
     * @param trackingNumber 快递单号
     * @param courierCode 快递公司编码
     * @param courierName 快递公司名称
     * @return Observable<BaseResponse<Any>> 发货结果
     */
    @POST("v1/shipped")
    @FormUrlEncoded
    fun markShipped(
        @Field("orderId") orderId: String?,
        @Field("trackingNumber") trackingNumber: String?,
        @Field("courierCode") courierCode: String?,
        @Field("courierName") courierName: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 撤销退款
     * @param id 退款申请ID
     * @return Observable<BaseResponse<Any>> 撤销结果
     */
    @POST("v1/revoke")
    @FormUrlEncoded
    fun revokeRefund(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 修改退款申请
     * @param id 退款申请ID
     * @param refundReason 退款原因
     * @param refundDesc 退款描述
     * @param imgs 退款凭证图片
     * @return Observable<BaseResponse<Any>> 修改结果
     */
    @POST("v1/update")
    @FormUrlEncoded
    fun updateRefund(
        @Field("id") id: String?,
        @Field("refundReason") refundReason: Int?,
        @Field("refundDesc") refundDesc: String?,
        @Field("imgs") imgs: String?,
    ): Observable<BaseResponse<Any>>
}
