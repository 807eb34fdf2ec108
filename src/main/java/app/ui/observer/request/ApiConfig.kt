package app.ui.observer.request

import okhttp3.Interceptor

/**
 * What ApiFactory needs to build one Retrofit interface: base URL, interface, interceptors and
 * the timeout (milliseconds) used for connect, read and write.
 */
class ApiConfig<T>(val baseUrl: String, val clazz: Class<T>) {
    internal var interceptors: Array<Interceptor> = emptyArray()
    internal var timeout: Long = 30000

    fun setInterceptors(interceptors: Array<Interceptor>): ApiConfig<T> {
        this.interceptors = interceptors
        return this
    }

    fun setTimeout(timeout: Long): ApiConfig<T> {
        this.timeout = timeout
        return this
    }
}
