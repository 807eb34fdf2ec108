package app.network.api

import com.melbenix.shop.bean.CartDataBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Form fields with a null value are left out of the body. So addToCart with a null quantity sends
 * no quantity, and a null cartItemId sends the request with no item id. adjustQuantity always
 * sends quantity as an integer, with no range check here. Each subscription sends its own request.
 */
interface CartApi {

    /**
     * 购物车详情
     * @return Observable<BaseResponse<CartDataBean>>
     */
    @GET("v1/detail")
    fun getCartDetail(): Observable<BaseResponse<CartDataBean>>

    /**
     * 移入收藏
     * @param cartItemId String?
     * @return Observable<BaseResponse<Any>>
     */
    @FormUrlEncoded
    @POST("v1/moveToFavorite")
    fun moveToFavorite(@Field("cartItemId") cartItemId: String?): Observable<BaseResponse<Any>>

    /**
     * 调整数量
     * @param cartItemId String?
     * @param quantity Int
     * @return Observable<BaseResponse<Any>>
     */
    @FormUrlEncoded
    @POST("v1/adjust")
    fun adjustQuantity(@Field("cartItemId") cartItemId: String?, @Field("quantity") quantity: Int):
            Observable<BaseResponse<Any>>

    /**
     * 添加到购物车
     * @param productId String?
     * @param specId String?
     * @param quantity Int?
     * @return Observable<BaseResponse<Any>>
     */
    @FormUrlEncoded
    @POST("v1/add")
    fun addToCart(@Field("productId") productId: String?, @Field("specId") specId: String?,
                  @Field("quantity") quantity: Int?): Observable<BaseResponse<Any>>

    /**
     * 删除购物车
     * @param cartItemId String?
     * @return Observable<BaseResponse<Any>>
     */
    @FormUrlEncoded
    @POST("v1/delete")
    fun remove(@Field("cartItemId") cartItemId: String?): Observable<BaseResponse<Any>>
}
