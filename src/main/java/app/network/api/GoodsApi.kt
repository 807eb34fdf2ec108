package app.network.api

import com.melbenix.shop.bean.GoodsBean
import com.melbenix.shop.bean.GoodsDetailBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Interface: GoodsApi
 * Description: 商品相关接口
 */
interface GoodsApi {

    /**
     * 商品详情
     * @param id 商品ID
     * @return Observable<BaseResponse<GoodsDetailBean>>
     */
    @GET("v1/detail")
    fun getDetail(
        @Query("id") id: String?,
    ): Observable<BaseResponse<GoodsDetailBean>>

    /**
     * 推荐商品
     * @return Observable<BaseResponse<List<GoodsBean>>>
     */
    @GET("v1/list")
    fun list(): Observable<BaseResponse<List<GoodsBean>>>

    /**
     * 商品列表
     * @param pageIndex 页码
     * @param orderDirection 1 升序, 0 降序
     * @param isRecommend 1 推荐
     * @param brandId 品牌ID
     * @param categoryId 分类ID
     * @param keyword 关键字
     * @param orderBy EnumOrderBy
     * @param promotionId 促销ID
     * @param retailPriceLower 最低价
     * @param retailPriceUpper 最高价
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<GoodsBean>>>
     */
    @GET("v1/page")
    fun getGoodsList(
        @Query("pageIndex") pageIndex: Int,
        @Query("orderDirection") orderDirection: Int? = null,
        @Query("isRecommend") isRecommend: Int? = null,
        @Query("brandId") brandId: String? = null,
        @Query("categoryId") categoryId: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("orderBy") orderBy: Int? = null,
        @Query("promotionId") promotionId: String? = null,
        @Query("retailPriceLower") retailPriceLower: String? = null,
        @Query("retailPriceUpper") retailPriceUpper: String? = null,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<GoodsBean>>>
}
