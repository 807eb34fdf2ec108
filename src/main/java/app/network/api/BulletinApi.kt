package app.network.api

import com.melbenix.shop.bean.BulletinBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * These paths are also used by other interfaces here, so only this client's base URL tells the
 * endpoints apart. A null id drops the id query parameter entirely.
 */
interface BulletinApi {

    /**
     * 公告列表
     * @param pageIndex Int
     * @param pageSize Int
     * @return Observable<BaseResponse<PageListBean<BulletinBean>>>
     */
    @GET("v1/page")
    fun listBulletins(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 30):
            Observable<BaseResponse<PageListBean<BulletinBean>>>

    /**
     * 公告详情
     * @param id String?
     * @return Observable<BaseResponse<BulletinBean>>
     */
    @GET("v1/detail")
    fun getBulletinDetail(@Query("id") id: String?): Observable<BaseResponse<BulletinBean>>
}
