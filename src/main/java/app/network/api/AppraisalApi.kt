package app.network.api

import com.melbenix.shop.bean.AppraisalListApiData
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: AppraisalApi
 * Description: 商品评价相关接口
 */
interface AppraisalApi {

    /**
     * 商品评价列表
     * @param productId 商品ID
     * @param hasImg 有值时只看有图评价
     * @param pageIndex 页码
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<AppraisalListApiData>>
     */
    @GET("v1/page")
    fun appraisalList(
        @Query("productId") productId: String?,
        @Query("hasImg") hasImg: String?,
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<AppraisalListApiData>>

    /**
     * 发表评价
     * @param orderId 订单ID
     * @param commentInfo 评价内容 JSON
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/submit")
    @FormUrlEncoded
    fun appraisal(
        @Field("orderId") orderId: String?,
        @Field("commentInfo") commentInfo: String?,
    ): Observable<BaseResponse<Any>>
}
