/*
 * Groups shared Retrofit GETs for goods filter conditions, address regions, hot search keywords
 * and app version info, each returned as a BaseResponse Observable.
 */
package app.network.api

import com.melbenix.shop.bean.AddressRegionBean
import com.melbenix.shop.bean.FilterApiResultData
import com.melbenix.shop.bean.SearchHotKeyBean
import com.melbenix.shop.bean.VersionApiResponse
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Paths here start with a search or common segment before v1, so they resolve to different
 * sub-paths of whatever base URL this interface is built with; getAddressArea sends no parentId
 * query when it is null.
 */
interface CommonApi {

    /**
     * 查询配置筛选
     * @return Observable<BaseResponse<FilterApiResultData>>
     */
    @GET("search/v1/conditions")
    fun getGoodsFilter(): Observable<BaseResponse<FilterApiResultData>>

    /**
     * 地址内容区域
     * @param parentId String?
     * @return Observable<BaseResponse<List<AddressRegionBean>>>
     */
    @GET("common/v1/area")
    fun getAddressArea(@Query("parentId") parentId: String? = null):
            Observable<BaseResponse<List<AddressRegionBean>>>

    /**
     * 查询热搜索关键字
     * @return Observable<BaseResponse<List<SearchHotKeyBean>>>
     */
    @GET("search/v1/list")
    fun listSearchHotKey(): Observable<BaseResponse<List<SearchHotKeyBean>>>

    /**
     * 获取版本更新信息
     * @return Observable<BaseResponse<VersionApiResponse>>
     */
    @GET("common/v1/appInfo")
    fun appInfo(): Observable<BaseResponse<VersionApiResponse>>
}
