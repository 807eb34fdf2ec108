/*
 * Declares Retrofit calls for the favorites list: a paged GET to read it and form-encoded POSTs to
 * add or delete one product by productId.
 */
package app.network.api

import com.melbenix.shop.bean.FavoritesBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Add and delete return BaseResponse<Any>, so they carry no typed payload; a null productId is
 * left out of the form body, and listFavorite sends 30 as pageSize when it is omitted.
 */
interface FavoriteApi {

    /**
     * 收藏列表
     * @param pageIndex Int
     * @param pageSize Int
     * @return Observable<BaseResponse<PageListBean<FavoritesBean>>>
     */
    @GET("v1/page")
    fun listFavorite(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 30):
            Observable<BaseResponse<PageListBean<FavoritesBean>>>

    /**
     * 删除收藏
     * @param productId String?
     * @return Observable<BaseResponse<Any>>
     */
    @FormUrlEncoded
    @POST("v1/delete")
    fun deleteFavorite(@Field("productId") productId: String?): Observable<BaseResponse<Any>>

    /**
     * 添加收藏
     * @param productId String?
     * @return Observable<BaseResponse<Any>>
     */
    @FormUrlEncoded
    @POST("v1/add")
    fun addFavorite(@Field("productId") productId: String?): Observable<BaseResponse<Any>>
}
