/*
 * Declares one Retrofit GET that fetches ads for a position type, sent as the adPositionType query
 * value, wrapped in BaseResponse.
 */
package app.network.api

import com.melbenix.shop.bean.AdBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface ADApi {

    /**
     * 广告位
     * @param adPositionType 广告位置
     * @return Observable<BaseResponse<List<AdBean>>>
     */
    @GET("v1/list")
    fun get(@Query("adPositionType") adPositionType: Int): Observable<BaseResponse<List<AdBean>>>
}
