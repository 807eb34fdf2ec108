/*
 * Declares Retrofit GETs for shipping: the express company list, one shipment's tracking detail by
 * logisticsId, and the packages of an order by orderId.
 */
package app.network.api

import com.melbenix.shop.bean.ExpressCompanyBean
import com.melbenix.shop.bean.ExpressMultipleBean
import com.melbenix.shop.bean.LogisticsDetailBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The company list uses the deeper path v1/company/list; null logisticsId or orderId values are
 * omitted from the query, and each call runs only when its Observable is subscribed.
 */
interface LogisticsApi {

    /**
     * 物流公司列表
     * @return Observable<BaseResponse<List<ExpressCompanyBean>>>
     */
    @GET("v1/company/list")
    fun listExpressCompanies(): Observable<BaseResponse<List<ExpressCompanyBean>>>

    /**
     * 物流详情
     * @param logisticsId String?
     * @return Observable<BaseResponse<LogisticsDetailBean>>
     */
    @GET("v1/detail")
    fun getLogisticsDetail(@Query("logisticsId") logisticsId: String?):
            Observable<BaseResponse<LogisticsDetailBean>>

    /**
     * 查询包裹
     * @return Observable<BaseResponse<List<ExpressMultipleBean>>>
     */
    @GET("v1/packs")
    fun listExpressPackages(@Query("orderId") orderId: String?): Observable<BaseResponse<List<ExpressMultipleBean>>>
}
