/*
 * Declares Retrofit calls for help questions, as a list and as one detail by id, and for
 * submitting feedback.
 */
package app.network.api

import com.melbenix.shop.bean.HelpCenterQuestionBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * submitFeedback is a POST without FormUrlEncoded or a Body, so mobile, desc and imgs all travel
 * in the URL query string and the request has no body content; null values are omitted.
 */
interface HelpCenterApi {

    /**
     * 帮助问题列表
     * @return Observable<BaseResponse<List<HelpCenterQuestionBean>>>
     */
    @GET("v1/list")
    fun listHelpQuestions():
            Observable<BaseResponse<List<HelpCenterQuestionBean>>>

    /**
     * 帮助问题详情
     * @param id String?
     * @return Observable<BaseResponse<HelpCenterQuestionBean>>
     */
    @GET("v1/detail")
    fun getHelpQuestion(@Query("id") id: String?): Observable<BaseResponse<HelpCenterQuestionBean>>

    /**
     * 提交意见反馈
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/feedback")
    fun submitFeedback(@Query("mobile") mobile: String?,
                       @Query("desc") desc: String?,
                       @Query("imgs") imgs: String?):
            Observable<BaseResponse<Any>>
}
