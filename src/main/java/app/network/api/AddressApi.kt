package app.network.api

import com.melbenix.shop.bean.AddressBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.network.PageListBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface: AddressApi
 * Description: 收货地址相关接口
 */
interface AddressApi {

    /**
     * 地址列表
     * @param pageIndex 页码
     * @param pageSize 每页大小
     * @return Observable<BaseResponse<PageListBean<AddressBean>>>
     */
    @GET("v1/page")
    fun list(
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int = 30,
    ): Observable<BaseResponse<PageListBean<AddressBean>>>

    /**
     * 删除地址
     * @param id 地址ID
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/delete")
    @FormUrlEncoded
    fun delete(
        @Field("id") id: String?,
    ): Observable<BaseResponse<Any>>

    /**
     * 设为默认地址
     * @param addressId 地址ID
     * @param isDefault 是否默认
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/setDefault")
    @FormUrlEncoded
    fun setDefault(
        @Field("addressId") addressId: String?,
        @Field("isDefault") isDefault: Boolean,
    ): Observable<BaseResponse<Any>>

    /**
     * 地址详情
     * @param id 地址ID
     * @return Observable<BaseResponse<AddressBean>>
     */
    @GET("v1/detail")
    fun getAddressDetail(
        @Query("id") id: String?,
    ): Observable<BaseResponse<AddressBean>>

    /**
     * 新增地址
     * @param consignee 收货人
     * @param phone 手机号
     * @param provinceId provinceId
     * @param province province
     * @param cityId cityId
     * @param city city
     * @param districtId districtId
     * @param district district
     * @param address 详细地址
     * @param isDefault 1 默认, 0 否
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/add")
    @FormUrlEncoded
    fun addAddress(
        @Field("consignee") consignee: String?,
        @Field("phone") phone: String?,
        @Field("provinceId") provinceId: String?,
        @Field("province") province: String?,
        @Field("cityId") cityId: String?,
        @Field("city") city: String?,
        @Field("districtId") districtId: String?,
        @Field("district") district: String?,
        @Field("address") address: String?,
        @Field("isDefault") isDefault: Int,
    ): Observable<BaseResponse<Any>>

    /**
     * 修改地址
     * @param id 地址ID
     * @param consignee 收货人
     * @param phone 手机号
     * @param provinceId provinceId
     * @param province province
     * @param cityId cityId
     * @param city city
     * @param districtId districtId
     * @param district district
     * @param address 详细地址
     * @param isDefault 1 默认, 0 否
     * @return Observable<BaseResponse<Any>>
     */
    @POST("v1/update")
    @FormUrlEncoded
    fun updateAddress(
        @Field("id") id: String?,
        @Field("consignee") consignee: String?,
        @Field("phone") phone: String?,
        @Field("provinceId") provinceId: String?,
        @Field("province") province: String?,
        @Field("cityId") cityId: String?,
        @Field("city") city: String?,
        @Field("districtId") districtId: String?,
        @Field("district") district: String?,
        @Field("address") address: String?,
        @Field("isDefault") isDefault: Int,
    ): Observable<BaseResponse<Any>>
}
