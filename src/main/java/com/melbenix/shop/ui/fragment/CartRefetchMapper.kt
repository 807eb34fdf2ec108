/*
 * Returns a fresh cart-detail request regardless of the incoming response, so a flatMap after a
 * cart change emits the updated cart instead.
 */
package com.melbenix.shop.ui.fragment

import app.network.NetworkManager
import com.melbenix.shop.bean.CartDataBean
import com.melbenix.shop.network.BaseResponse
import io.reactivex.Observable
import io.reactivex.functions.Function

object CartRefetchMapper : Function<BaseResponse<Any>, Observable<BaseResponse<CartDataBean>>> {
    override fun apply(response: BaseResponse<Any>): Observable<BaseResponse<CartDataBean>> {
        return NetworkManager.cartApi().getCartDetail()
    }
}
