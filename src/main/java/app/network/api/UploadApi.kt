/*
 * Declares one Retrofit POST that uploads a multipart body to accessory/v1/upload and returns a
 * RemoteFileBean inside BaseResponse.
 */
package app.network.api

import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The MultipartBody is sent as the request body with its own multipart content type.
 */
interface UploadApi {

    /**
     * 上传文件
     * @param body MultipartBody?
     * @return Observable<BaseResponse<RemoteFileBean>>
     */
    @POST("accessory/v1/upload")
    fun upload(@Body body: MultipartBody?): Observable<BaseResponse<RemoteFileBean>>
}
