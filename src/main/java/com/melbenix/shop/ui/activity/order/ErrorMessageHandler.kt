package com.melbenix.shop.ui.activity.order

import app.toast.ToastUtils
import com.melbenix.shop.network.BaseResponse

// Shows the error message of a failed response as a toast.
object ErrorMessageHandler : (Any?, BaseResponse<Any>?) -> Unit {
    /**
     * readyData is ignored, and a null response passes null to the toast.
     */
    override operator fun invoke(readyData: Any?, response: BaseResponse<Any>?) {
        ToastUtils.showToast(response?.errorMessage)
    }
}
