/*
 * Declares a single form-encoded Retrofit POST that redeems a gift card by its code.
 */
package app.network.api

import com.melbenix.shop.bean.GifCardExchangeApiResultBean
import com.melbenix.shop.network.BaseResponse

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * A null cardCode is left out of the form body.
 */
interface GiftCardApi {

    /**
     * 礼品卡兑换
     * @param cardCode String?
     * @return Observable<BaseResponse<GifCardExchangeApiResultBean>>
     */
    @FormUrlEncoded
    @POST("v1/exchange")
    fun exchangeGiftCard(@Field("cardCode") cardCode: String?):
            Observable<BaseResponse<GifCardExchangeApiResultBean>>
}
