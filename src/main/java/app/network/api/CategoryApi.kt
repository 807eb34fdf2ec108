/*
 * Declares a Retrofit GET that lists categories, optionally under a parent.
 */
package app.network.api

import com.melbenix.shop.bean.CategoryBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * With the default null parentId, Retrofit leaves that query parameter out entirely.
 */
interface CategoryApi {

    /**
     * 列出分类
     * @return Observable<BaseResponse<List<CategoryBean>>>
     */
    @GET("v1/list")
    fun listCategories(@Query("parentId") parentId: String? = null):
            Observable<BaseResponse<List<CategoryBean>>>
}
