package app.network.api

import com.melbenix.shop.base.Base
import com.melbenix.shop.bean.LoginUserBean
import com.melbenix.shop.bean.MineHomeBean
import com.melbenix.shop.bean.SmsCodeBean
import com.melbenix.shop.bean.ValidationTokenBean
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Interface: MineApi
 * Description: 用户相关接口
 */
interface MineApi {

    /**
     * 个人中心
     * @return Observable<BaseResponse<MineHomeBean>>
     */
    @GET("v1/detail")
    fun mineHome(): Observable<BaseResponse<MineHomeBean>>

    /**
     * 账号密码登录
     * @param username 用户名或手机号
     * @param password 密码
     * @return Observable<BaseResponse<LoginUserBean>>
     */
    @POST("v1/login")
    @FormUrlEncoded
    fun loginByPassword(
        @Field("username") username: String?,
        @Field("password") password: String?,
    ): Observable<BaseResponse<LoginUserBean>>

    /**
     * 验证码登录
     * @param mobile 手机号
     * @param validationCode 验证码
     * @return Observable<BaseResponse<LoginUserBean>>
     */
    @POST("v1/loginByCode")
    @FormUrlEncoded
    fun loginByCode(
        @Field("mobile") mobile: String?,
        @Field("validationCode") validationCode: String?,
    ): Observable<BaseResponse<LoginUserBean>>

    /**
     * 第三方登录
     * @param uid 第三方用户ID
     * @param loginType EnumExternalPlatform
     * @return Observable<BaseResponse<LoginUserBean>>
     */
    @POST("v1/loginByPlatform")
    @FormUrlEncoded
    fun loginByPlatform(
        @Field("uid") uid: String?,
        @Field("loginType") loginType: Int,
    ): Observable<BaseResponse<LoginUserBean>>

    /**
     * 发送短信验证码
     * @param mobile 手机号
     * @param validationCodeType EnumSMSCode
     * @return Observable<BaseResponse<SmsCodeBean>>
     */
    @POST("v1/sendSmsCode")
    @FormUrlEncoded
    fun sendSmsCode(
        @Field("mobile") mobile: String?,
        @Field("validationCodeType") validationCodeType: Int,
    ): Observable<BaseResponse<SmsCodeBean>>

    /**
     * 校验短信验证码
     * @param mobile 手机号
     * @param validationCode 验证码
     * @param validationCodeType EnumSMSCode
     * @return Observable<BaseResponse<ValidationTokenBean>>
     */
    @POST("v1/verifySmsCode")
    @FormUrlEncoded
    fun verifySmsCode(
        @Field("mobile") mobile: String?,
        @Field("validationCode") validationCode: String?,
        @Field("validationCodeType") validationCodeType: Int,
    ): Observable<BaseResponse<ValidationTokenBean>>

    /**
     * 注册
     * @param username 用户名
     * @param password 密码
     * @param validationToken 短信校验凭证
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/register")
    @FormUrlEncoded
    fun register(
        @Field("username") username: String?,
        @Field("password") password: String?,
        @Field("validationToken") validationToken: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 重置密码
     * @param password 新密码
     * @param validationToken 短信校验凭证
     * @return Observable<BaseResponse<Base>>
     */
    @POST("v1/resetPassword")
    @FormUrlEncoded
    fun resetPassword(
        @Field("password") password: String?,
        @Field("validationToken") validationToken: String?,
    ): Observable<BaseResponse<Base>>

    /**
     * 用户信息
     * @return Observable<BaseResponse<LoginUserBean>>
     */
    @GET("v1/userInfo")
    fun getUserInfo(): Observable<BaseResponse<LoginUserBean>>

    /**
     * 修改用户信息
     * @param fileUrl 头像
     * @param sex EnumSex
     * @param birthday 生日 yyyy-MM-dd
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/updateUserInfo")
    @FormUrlEncoded
    fun updateUserInfo(
        @Field("avatar") fileUrl: String? = null,
        @Field("sex") sex: Int? = null,
        @Field("birthday") birthday: String? = null,
    ): Observable<BaseResponse<Any>>

    /**
     * 修改昵称
     * @param nickname 昵称
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/updateNick")
    @FormUrlEncoded
    fun updateNick(
        @Field("nickname") nickname: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 退出登录
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/logout")
    fun logout(): Observable<BaseResponse<Any>>

    /**
     * 注销账号
     * @return Observable<BaseResponse<Base>>
     */
    @POST("v1/destroy")
    fun destroyAccount(): Observable<BaseResponse<Base>>

    /**
     * 绑定/更换手机号
     * @param mobile 新手机号
     * @param validationCode 新手机号的验证码 (EnumSMSCode.VS_BIND)
     * @param validationToken 原手机号的短信校验凭证
     * @param loginType 第三方登录绑定时的平台
     * @param uid 第三方用户ID
     * @param nickname 第三方昵称
     * @param avatar 第三方头像
     * @return Observable<BaseResponse<LoginUserBean>>
     */
    @POST("v1/bindPhone")
    @FormUrlEncoded
    fun bindPhone(
        @Field("mobile") mobile: String,
        @Field("validationCode") validationCode: String,
        @Field("validationToken") validationToken: String?,
        @Field("loginType") loginType: Int?,
        @Field("uid") uid: String?,
        @Field("nickname") nickname: String?,
        @Field("avatar") avatar: String?,
    ): Observable<BaseResponse<LoginUserBean>>
}
