package app.network.api

import com.melbenix.shop.bean.CouponBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: CouponApi
 * Description: 优惠券相关接口
 */
interface CouponApi {

    /**
     * 可领取的优惠券
     * @return Observable<BaseResponse<MutableList<CouponBean>>>
     */
    @GET("v1/list")
    fun getCoupons(): Observable<BaseResponse<MutableList<CouponBean>>>

    /**
     * 领取优惠券
     * @param id 优惠券ID
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/receive")
    @FormUrlEncoded
    fun receiveCoupon(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 我的优惠券
     * @param couponState 1 未使用, 2 已使用, 3 已失效
     * @param pageIndex 页码
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<CouponBean>>>
     */
    @GET("v1/page")
    fun listCoupon(
        @Query("couponState") couponState: Int,
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<CouponBean>>>

    /**
     * 兑换优惠券
     * @param code 兑换码
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/exchange")
    @FormUrlEncoded
    fun redeemCoupon(
        @Field("code") code: String?,
    ): Observable<BaseResponse<Any>>
}
