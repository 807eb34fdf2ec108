package com.melbenix.shop.network

/**
 * Envelope of every response: {"code": 0, "message": "…", "data": …}; code 0 is success.
 */
class BaseResponse<T> {
    var code: Int = 0
    var message: String? = null
    var data: T? = null

    val isSuccess: Boolean
        get() = code == 0

    val errorMessage: String
        get() = message ?: "请求失败"
}
