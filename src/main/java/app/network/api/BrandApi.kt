/*
 * Declares a paged Retrofit GET for the brand list, returning pages of NationBrandBean inside
 * BaseResponse.
 */
package app.network.api

import com.melbenix.shop.bean.NationBrandBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Kotlin callers that omit pageSize request 30 items, and the request runs only when the returned
 * Observable is subscribed.
 */
interface BrandApi {

    /**
     * 品牌列表
     * @param pageIndex Int
     * @param pageSize Int
     * @return Observable<BaseResponse<PageListBean<NationBrandBean>>>
     */
    @GET("v1/page")
    fun listBrand(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 30):
            Observable<BaseResponse<PageListBean<NationBrandBean>>>
}
