package app.network.api

import com.melbenix.shop.bean.MessageBean
import com.melbenix.shop.bean.MessageCenterBean
import com.melbenix.shop.bean.ShareBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: MessageCenterApi
 * Description: 消息中心相关接口
 */
interface MessageCenterApi {

    /**
     * 获取消息列表
     * @param notificationType 消息类型
     * @param pageIndex 页码
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<MessageBean>>> 消息列表
     */
    @GET("v1/message/page")
    fun listMessage(
        @Query("notificationType") notificationType: Int?,
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<MessageBean>>>

    /**
     * 获取会话列表
     * @return Observable<BaseResponse<List<MessageCenterBean>>> 会话列表
     */
    @GET("v1/dialogue/list")
    fun listDialogues(): Observable<BaseResponse<List<MessageCenterBean>>>

    /** 发货提醒 */
    @POST("v1/remindDelivery")
    @FormUrlEncoded
    fun remindDelivery(
        @Field("orderId") orderId: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 抢购提醒
     * @param rushId 抢购ID
     * @param rushProductId 抢购商品ID
     * @return Observable<BaseResponse<Any>> 提醒结果
     */
    @POST("v1/remindRush")
    @FormUrlEncoded
    fun remindRush(
        @Field("rushId") rushId: String?,
        @Field("rushProductId") rushProductId: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 获取拼团邀请的分享信息
     * @param groupId 团ID
     * @return Observable<BaseResponse<ShareBean>> 分享信息
     */
    @POST("v1/remindGroup")
    @FormUrlEncoded
    fun groupInviteLink(
        @Field("groupId") groupId:String?
    ):Observable<BaseResponse<ShareBean>>
}
