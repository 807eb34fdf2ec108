/*
 * Declares one Retrofit GET that loads the home page data as a HomeDataBean inside BaseResponse,
 * with no parameters.
 */
package app.network.api

import com.melbenix.shop.bean.HomeDataBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET

interface HomeApi {

    /**
     * 首页数据
     * @return Observable<BaseResponse<HomeDataBean>>
     */
    @GET("v1/detail")
    fun getHomeData(): Observable<BaseResponse<HomeDataBean>>
}
