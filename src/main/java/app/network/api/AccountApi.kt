package app.network.api

import com.melbenix.shop.bean.BalanceHistoryResponseBean
import com.melbenix.shop.bean.OnlineRechargeResultBean
import com.melbenix.shop.bean.PrepaidCardRechargeResultBean
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: AccountApi
 * Description: 账户余额相关接口
 */
interface AccountApi {

    /**
     * 资金明细
     * @param pageIndex 页码
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param type 流水类型
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<BalanceHistoryResponseBean>>
     */
    @GET("v1/detail")
    fun getBalanceHistory(
        @Query("pageIndex") pageIndex: Int,
        @Query("startTime") startTime: String?,
        @Query("endTime") endTime: String?,
        @Query("type") type: Int?,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<BalanceHistoryResponseBean>>

    /**
     * 在线充值
     * @param money 充值金额
     * @return Observable<BaseResponse<OnlineRechargeResultBean>>
     */
    @POST("v1/recharge")
    @FormUrlEncoded
    fun onlineRecharge(
        @Field("money") money: String?,
    ): Observable<BaseResponse<OnlineRechargeResultBean>>

    /**
     * 充值卡充值
     * @param cardCode 卡号
     * @param cardPassword 卡密
     * @return Observable<BaseResponse<PrepaidCardRechargeResultBean>>
     */
    @POST("v1/cardRecharge")
    @FormUrlEncoded
    fun prepaidCardRecharge(
        @Field("cardCode") cardCode: String?,
        @Field("cardPassword") cardPassword: String?,
    ): Observable<BaseResponse<PrepaidCardRechargeResultBean>>
}
