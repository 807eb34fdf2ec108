/*
 * Declares a single Retrofit GET that fetches a RushDetailBean filtered by a rushState query
 * value.
 */
package app.network.api

import com.melbenix.shop.bean.RushDetailBean
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Interface: RushApi
 * Description: 拼团相关接口
 */
interface RushApi {

    /**
     * A null rushState leaves the parameter out.
     */
    @GET("v1/detail")
    fun getRushDetail(@Query("rushState") rushState: Int?): Observable<BaseResponse<RushDetailBean>>
}
