package app.network.api

import com.melbenix.shop.bean.ClearanceBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: ClearanceApi
 * Description: 清关人相关接口
 */
interface ClearanceApi {

    /**
     * 清关人列表
     * @param pageIndex 页码
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<ClearanceBean>>>
     */
    @GET("v1/page")
    fun getClearanceList(
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<ClearanceBean>>>

    /**
     * 删除清关人
     * @param id 清关人ID
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/delete")
    @FormUrlEncoded
    fun deleteClearance(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 清关人详情
     * @param id 清关人ID
     * @return Observable<BaseResponse<ClearanceBean>>
     */
    @GET("v1/detail")
    fun getClearance(
        @Query("id") id: String?,
    ): Observable<BaseResponse<ClearanceBean>>

    /**
     * 新增清关人
     * @param realName 真实姓名
     * @param idCardNum 身份证号
     * @param idFrontImg 身份证正面
     * @param idBackImg 身份证反面
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/add")
    @FormUrlEncoded
    fun addClearance(
        @Field("realName") realName: String?,
        @Field("idCardNum") idCardNum: String?,
        @Field("idFrontImg") idFrontImg: String?,
        @Field("idBackImg") idBackImg: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 修改清关人
     * @param id 清关人ID
     * @param realName 真实姓名
     * @param idCardNum 身份证号
     * @param idFrontImg 身份证正面
     * @param idBackImg 身份证反面
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/update")
    @FormUrlEncoded
    fun updateClearance(
        @Field("id") id: String?,
        @Field("realName") realName: String?,
        @Field("idCardNum") idCardNum: String?,
        @Field("idFrontImg") idFrontImg: String?,
        @Field("idBackImg") idBackImg: String?,
    ): Observable<BaseResponse<Any>>
}
