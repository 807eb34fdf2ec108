package app.network.api

import com.melbenix.shop.bean.GroupDetailBean
import com.melbenix.shop.bean.GroupShoppingCategoryBean
import com.melbenix.shop.bean.GroupShoppingListBean
import com.melbenix.shop.bean.MyGroupListBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Interface: GroupApi
 * Description: 拼团相关接口
 */
interface GroupApi {

    /**
     * 拼团分类
     * @return Observable<BaseResponse<List<GroupShoppingCategoryBean>>>
     */
    @GET("v1/category/list")
    fun categoryList(): Observable<BaseResponse<List<GroupShoppingCategoryBean>>>

    /**
     * 拼团商品列表
     * @param pageIndex 页码
     * @param categoryId 分类ID
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<GroupShoppingListBean>>>
     */
    @GET("v1/page")
    fun listPage(
        @Query("pageIndex") pageIndex: Int,
        @Query("categoryId") categoryId: String?,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<GroupShoppingListBean>>>

    /**
     * 我的拼团
     * @param pageIndex 页码
     * @param groupState EnumGroupState
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<MyGroupListBean>>>
     */
    @GET("v1/mine/page")
    fun getMyGroupList(
        @Query("pageIndex") pageIndex: Int,
        @Query("groupState") groupState: Int,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<MyGroupListBean>>>

    /**
     * 拼团详情
     * @param groupId 拼团ID
     * @return Observable<BaseResponse<GroupDetailBean>>
     */
    @GET("v1/detail")
    fun getGroupDetail(
        @Query("groupId") groupId: String?,
    ): Observable<BaseResponse<GroupDetailBean>>
}
