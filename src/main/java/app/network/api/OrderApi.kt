package app.network.api

import com.melbenix.shop.bean.ConfirmOrderBean
import com.melbenix.shop.bean.OrderDetailBean
import com.melbenix.shop.bean.OrderListBean
import com.melbenix.shop.bean.OrderStatisticsBean
import com.melbenix.shop.bean.SubmitOrderResultBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: OrderApi
 * Description: 订单相关接口
 */
interface OrderApi {

    /**
     * 订单列表
     * @param pageIndex 页码
     * @param orderState EnumOrderState, null 为全部
     * @param type 1 售后订单
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<OrderListBean>>>
     */
    @GET("v1/page")
    fun getOrderList(
        @Query("pageIndex") pageIndex: Int,
        @Query("orderState") orderState: String? = null,
        @Query("type") type: Int? = null,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<OrderListBean>>>

    /**
     * 订单数量统计
     * @return Observable<BaseResponse<OrderStatisticsBean>>
     */
    @GET("v1/statistics")
    fun getStatistics(): Observable<BaseResponse<OrderStatisticsBean>>

    /**
     * 确认收货
     * @param id 订单ID
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/confirm")
    @FormUrlEncoded
    fun confirmReceipt(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 删除订单
     * @param id 订单ID
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/delete")
    @FormUrlEncoded
    fun deleteOrder(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 取消订单
     * @param id 订单ID
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/cancel")
    @FormUrlEncoded
    fun cancelOrder(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 确认订单
     * @param productInfo 商品 JSON
     * @param receiverId 收货地址ID
     * @param deliverType 配送方式
     * @param couponMemberId 优惠券
     * @param orderType EnumOrderType
     * @param groupId 参与的拼团
     * @param giftCardId 礼品卡
     * @return Observable<BaseResponse<ConfirmOrderBean>>
     */
    @POST("v1/prepare")
    @FormUrlEncoded
    fun prepareOrder(
        @Field("productInfo") productInfo: String?,
        @Field("receiverId") receiverId: String?,
        @Field("deliverType") deliverType: String?,
        @Field("couponMemberId") couponMemberId: String?,
        @Field("orderType") orderType: Int?,
        @Field("groupId") groupId: String?,
        @Field("giftCardId") giftCardId: String?,
    ): Observable<BaseResponse<ConfirmOrderBean>>

    /**
     * 提交订单
     * @param productInfo 商品 JSON
     * @param receiverId 收货地址ID
     * @param deliverType 配送方式
     * @param couponMemberId 优惠券
     * @param orderType EnumOrderType
     * @param groupId 参与的拼团
     * @param giftCardId 礼品卡
     * @param clearanceId 清关人
     * @param remark 备注
     * @return Observable<BaseResponse<SubmitOrderResultBean>>
     */
    @POST("v1/submit")
    @FormUrlEncoded
    fun submitOrder(
        @Field("productInfo") productInfo: String?,
        @Field("receiverId") receiverId: String?,
        @Field("deliverType") deliverType: String?,
        @Field("couponMemberId") couponMemberId: String?,
        @Field("orderType") orderType: Int?,
        @Field("groupId") groupId: String?,
        @Field("giftCardId") giftCardId: String?,
        @Field("clearanceId") clearanceId: String?,
        @Field("remark") remark: String?,
    ): Observable<BaseResponse<SubmitOrderResultBean>>

    /**
     * 订单详情
     * @param id 订单ID
     * @return Observable<BaseResponse<OrderDetailBean>>
     */
    @GET("v1/detail")
    fun getOrderDetail(
        @Query("id") id: String?,
    ): Observable<BaseResponse<OrderDetailBean>>
}
