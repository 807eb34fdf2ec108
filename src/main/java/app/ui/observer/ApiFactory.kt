/*
 * Turns an ApiConfig into a Retrofit service. The config's timeout and interceptors go into a
 * fresh OkHttp client, and the second create wires that client up with Gson conversion and RxJava2
 * call adapters.
 */
package app.ui.observer

import app.ui.observer.request.ApiConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds Retrofit interfaces with Gson and RxJava2 on OkHttp.
 */
object ApiFactory {

    /**
     * The single timeout is read as milliseconds and bounds connect, read and write alike, so the
     * default 30000 gives 30 seconds each.
     */
    fun <T> create(config: ApiConfig<T>): T {
        val builder = OkHttpClient.Builder()
            .connectTimeout(config.timeout, TimeUnit.MILLISECONDS)
            .readTimeout(config.timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(config.timeout, TimeUnit.MILLISECONDS)
        for (i in config.interceptors) {
            builder.addInterceptor(i)
        }
        return create(config.baseUrl, config.clazz, builder.build())
    }

    /**
     * Each call builds a new Retrofit instance, so services share nothing unless the caller passes
     * the same client.
     */
    fun <T> create(baseUrl: String, clazz: Class<T>, client: OkHttpClient): T {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(clazz)
    }
}
