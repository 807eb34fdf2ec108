/*
 * Declares one paged Retrofit GET for credit records, returning IntegralApiResponseBean rather
 * than the PageListBean wrapper used by the other paged lists.
 */
package app.network.api

import com.melbenix.shop.bean.IntegralApiResponseBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Omitting pageSize sends 30.
 */
interface CreditApi {

    /**
     * 积分列表
     * @param pageIndex Int
     * @param pageSize Int
     * @return Observable<BaseResponse<IntegralApiResponseBean>>
     */
    @GET("v1/detail")
    fun list(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 30):
            Observable<BaseResponse<IntegralApiResponseBean>>
}
