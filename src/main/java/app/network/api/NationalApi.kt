/*
 * Declares Retrofit GET endpoints that return RxJava Observables of BaseResponse: a home-page
 * payload with no parameters, plus pavilion and brand detail lookups keyed by a nullable id.
 */
package app.network.api

import com.melbenix.shop.bean.NationBrandBean
import com.melbenix.shop.bean.NationHomeData
import com.melbenix.shop.bean.NationalDetailData
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Interface: NationalApi
 * Description: 国家馆相关接口
 */
interface NationalApi {

    @GET("v1/firstPage")
    fun getHomeData(): Observable<BaseResponse<NationHomeData>>

    /**
     * A null pavilionsId is left out of the query string by Retrofit.
     */
    @GET("v1/detail")
    fun getPavilionDetail(@Query("pavilionsId") pavilionsId: String?): Observable<BaseResponse<NationalDetailData>>

    @GET("v1/brand/detail")
    fun getBrandDetail(@Query("brandId") brandId: String?): Observable<BaseResponse<NationBrandBean>>
}
