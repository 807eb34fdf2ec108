package com.melbenix.shop.network

import app.ui.observer.OperationResult

/**
 * Envelope of every response: {"code": 0, "message": "…", "data": …}; code 0 is success.
 */
class BaseResponse<T> : OperationResult {
    var code: Int = 0
    var message: String? = null
    var data: T? = null

    override val isSuccess: Boolean
        get() = code == 0

    override val errorMessage: String
        get() = message ?: "请求失败"
}
