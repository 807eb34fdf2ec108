/*
 * Builds typed API clients for each backend module, each rooted at the base URL plus "api/" and a
 * module path, and builds absolute URLs for HTML pages on the same host. Every client comes from
 * getApi or uploadApi, which both use the interceptor pair from getInterceptor: one adds the
 * stored token as an authorization header, the other logs full bodies only in debuggable builds.
 * Image uploads compress the source with Luban on an io thread, send it as a multipart form, and
 * merge a progress stream with the server response into one Observable. Both streams share one
 * ProgressEmitter. The base URL is chosen again on every call, from a system property first, then
 * the build flavor and application id.
 */
package app.network

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.text.TextUtils
import app.network.api.ADApi
import app.network.api.AccountApi
import app.network.api.AddressApi
import app.network.api.AppraisalApi
import app.network.api.BrandApi
import app.network.api.BulletinApi
import app.network.api.CartApi
import app.network.api.CategoryApi
import app.network.api.ClearanceApi
import app.network.api.CommonApi
import app.network.api.CouponApi
import app.network.api.CreditApi
import app.network.api.FavoriteApi
import app.network.api.GiftCardApi
import app.network.api.GoodsApi
import app.network.api.GroupApi
import app.network.api.HelpCenterApi
import app.network.api.HomeApi
import app.network.api.LogisticsApi
import app.network.api.MessageCenterApi
import app.network.api.MineApi
import app.network.api.NationalApi
import app.network.api.OrderApi
import app.network.api.PayApi
import app.network.api.RefundApi
import app.network.api.RushApi
import app.network.api.UploadApi
import app.network.upload.ProgressEmitter
import app.network.upload.ProgressRequestBody
import com.melbenix.shop.utils.SpHelper
import app.toast.AppInfo
import app.toast.LogUtils
import app.ui.observer.ApiFactory
import app.ui.observer.request.ApiConfig
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.JvmStatic
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import top.zibin.luban.Luban
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.network.BaseResponse

object NetworkManager {
    /**
     * A new array is built on each call. AuthInterceptor comes first, so where the interceptors
     * are added in array order (as in uploadApi), the logger sees the request after the
     * authorization header was added.
     */
    private fun getInterceptor(): Array<Interceptor> {
        // BODY logs headers and full request and response bodies. NONE turns logging off, so
        // non-debuggable builds send nothing to HttpLogger.
        val level = if (isDebuggable()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val logger = HttpLoggingInterceptor(HttpLogger).setLevel(level)
        return arrayOf(AuthInterceptor, logger)
    }

    /**
     * Reads the debuggable flag from the running app's ApplicationInfo flags at runtime, not from
     * a build constant.
     */
    private fun isDebuggable(): Boolean {
        return (AppInfo.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun messageCenterApi(): MessageCenterApi = getApi("notification", MessageCenterApi::class.java)

    fun mineApi(): MineApi = getApi("mine", MineApi::class.java)

    /**
     * Sends each OkHttp log line to LogUtils under the fixed tag "NetworkManager".
     */
    internal object HttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            LogUtils.log("NetworkManager", message)
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so requests made without a stored token go
     * out with no authorization header at all.
     */
    internal object AuthInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            val token = SpHelper.token
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("authorization", token)
            }
            return chain.proceed(builder.build())
        }
    }

    /**
     * Builds a separate OkHttpClient on every call, with 600000 ms (ten minute) read, connect and
     * write timeouts, so large uploads are not cut off by getApi's 30000 ms default.
     */
    fun uploadApi(): UploadApi {
        val builder = OkHttpClient.Builder().readTimeout(600000, TimeUnit.MILLISECONDS)
            .connectTimeout(600000, TimeUnit.MILLISECONDS)
            .writeTimeout(600000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
        for (i in getInterceptor()) {
            builder.addInterceptor(i)
        }
        // An empty module name makes the root base URL plus "api/", with no module segment.
        return ApiFactory.create(
            getApiBaseUrl(""),
            UploadApi::class.java,
            builder.build()
        )
    }

    fun nationalApi(): NationalApi = getApi("country", NationalApi::class.java)

    fun accountApi(): AccountApi = getApi("account", AccountApi::class.java)

    fun adApi(): ADApi = getApi("advertisment", ADApi::class.java)

    fun addressApi(): AddressApi = getApi("address", AddressApi::class.java)

    fun appraisalApi(): AppraisalApi = getApi("comment", AppraisalApi::class.java)

    fun brandApi(): BrandApi = getApi("brand", BrandApi::class.java)

    fun bulletinApi(): BulletinApi = getApi("announcement", BulletinApi::class.java)

    fun cartApi(): CartApi = getApi("shoppingCart", CartApi::class.java)

    fun categoryApi(): CategoryApi = getApi("category", CategoryApi::class.java)

    fun clearanceApi(): ClearanceApi = getApi("clearance", ClearanceApi::class.java)

    fun payApi(): PayApi = getApi("payment", PayApi::class.java)

    /**
     * The empty module name gives the bare "api/" root, as getApiBaseUrl shows.
     */
    fun commonApi(): CommonApi = getApi("", CommonApi::class.java)

    fun couponApi(): CouponApi = getApi("coupon", CouponApi::class.java)

    fun creditApi(): CreditApi = getApi("credit", CreditApi::class.java)

    fun favoriteApi(): FavoriteApi = getApi("favorite", FavoriteApi::class.java)

    fun getAppActionUrl(): String{
        return "${getBaseUrl()}appAction/"
    }

    fun getGroupRuleUrl(): String {
        return "${getBaseUrl()}upload/html/group.html"
    }

    fun getIntegralRuleUrl(): String {
        return "${getBaseUrl()}upload/html/credit_rule.html"
    }

    fun getIntroductionUrl(): String {
        return "${getBaseUrl()}upload/html/introduction.html"
    }

    fun getPrivacyUrl(): String {
        return "${getBaseUrl()}upload/html/privacy.html"
    }

    fun getRushRuleUrl(): String {
        return "${getBaseUrl()}upload/html/rush_rule.html"
    }

    fun getUserProtocolUrl(): String {
        return "${getBaseUrl()}upload/html/user_agreement.html"
    }

    fun giftCardApi(): GiftCardApi = getApi("giftCard", GiftCardApi::class.java)

    fun goodsApi(): GoodsApi = getApi("product", GoodsApi::class.java)

    fun groupApi(): GroupApi = getApi("group", GroupApi::class.java)

    fun helpCenterApi(): HelpCenterApi = getApi("help", HelpCenterApi::class.java)

    fun homeApi(): HomeApi = getApi("firstPage", HomeApi::class.java)

    fun logisticsApi(): LogisticsApi = getApi("logistics", LogisticsApi::class.java)

    fun orderApi(): OrderApi = getApi("order", OrderApi::class.java)

    fun refundApi(): RefundApi = getApi("refund", RefundApi::class.java)

    fun rushApi(): RushApi = getApi("rush", RushApi::class.java)

    // Emits upload progress merged with the server response of the compressed image
    fun upload(file: Uri?): Observable<Any> {
        // The same emitter is both the source of the progress Observable and the sink that
        // ProgressRequestBody reports written bytes to.
        val progressEmitter = ProgressEmitter()
        val progress = Observable.create(progressEmitter)
        // observeOn(Schedulers.io()) runs the flatMap, including Luban's blocking get() call and
        // the creation of the request, off the subscriber's thread.
        val upload = Observable.just<Uri>(file)
            .observeOn(Schedulers.io())
            .flatMap(UriUploadMapper(file, progressEmitter))
        // Progress items and the BaseResponse come out interleaved as Observable<Any>, so
        // subscribers tell them apart by type.
        return Observable.merge(progress, upload)
    }

    /**
     * Same pipeline as the Uri overload, but with a File as the compression source.
     */
    fun upload(file: File?): Observable<Any> {
        val progressEmitter = ProgressEmitter()
        val progress = Observable.create(progressEmitter)
        val upload = Observable.just<File>(file)
            .observeOn(Schedulers.io())
            .flatMap(FileUploadMapper(file, progressEmitter))
        return Observable.merge(progress, upload)
    }

    /**
     * apply ignores its argument and compresses the uri given to the constructor; the stream emits
     * that same value, so the two match.
     */
    private class UriUploadMapper(
        val uri: Uri?,
        val emitter: ProgressEmitter
    ) : Function<Uri, Observable<BaseResponse<RemoteFileBean>>> {
        @Throws(IOException::class)
        override fun apply(it: Uri): Observable<BaseResponse<RemoteFileBean>> {
            val application = AppInfo.application
            // setFocusAlpha(true) keeps the alpha channel, ignoreBy(50) leaves inputs under 50 KB
            // uncompressed, and output is written to the app cache directory.
            val compressed = Luban.with(application)
                .setFocusAlpha(true)
                .ignoreBy(50)
                .load(uri)
                .setTargetDir(application.cacheDir.absolutePath)
                .get()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // One source was loaded, so the first entry of the result list is the file to send.
            val file = compressed[0]
            // totalBytes is set to the compressed size before the body streams, so progress is
            // measured against the bytes actually sent.
            emitter.totalBytes = file.length()
            val body = ProgressRequestBody(file, "multipart/form-data", emitter)
            // The "file" part streams through ProgressRequestBody. The separate "fileName" part
            // carries the same name as a plain form field.
            builder.addFormDataPart("file", file.name, body)
            builder.addFormDataPart("fileName", file.name)
            return uploadApi().upload(builder.build())
        }
    }

    /**
     * Mirrors UriUploadMapper: it compresses the constructor's file, not the emitted argument, and
     * sends the first result.
     */
    private class FileUploadMapper(
        val file: File?,
        val emitter: ProgressEmitter
    ) : Function<File, Observable<BaseResponse<RemoteFileBean>>> {
        @Throws(IOException::class)
        override fun apply(it: File): Observable<BaseResponse<RemoteFileBean>> {
            val application = AppInfo.application
            val compressed = Luban.with(application)
                .setFocusAlpha(true)
                .ignoreBy(50)
                .load(file)
                .setTargetDir(application.cacheDir.absolutePath)
                .get()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            val compressedFile = compressed[0]
            emitter.totalBytes = compressedFile.length()
            val body = ProgressRequestBody(compressedFile, "multipart/form-data", emitter)
            builder.addFormDataPart("file", compressedFile.name, body)
            builder.addFormDataPart("fileName", compressedFile.name)
            return uploadApi().upload(builder.build())
        }
    }

    /**
     * Every caller in this object uses the 30000 ms default. For example, getApi("order", ...)
     * targets the base URL plus "api/order/".
     */
    private fun <T> getApi(modelName: String, clazz: Class<T>, timeout: Long = 30000): T {
        return ApiFactory.create(
            ApiConfig(getApiBaseUrl(modelName), clazz)
                .setInterceptors(getInterceptor())
                .setTimeout(timeout)
        )
    }

    @JvmStatic
    fun getBaseUrl(): String {
        // A set shop.baseUrl system property overrides everything, and the flavor checks are
        // skipped.
        System.getProperty("shop.baseUrl")?.let { return it }
        // The demo test runs first, so a flavor containing both "Demo" and "Uat" gets the demo
        // host. Both tests are case-sensitive: "Demo" is checked in the flavor and "demo" in the
        // application id.
        return if (AppInfo.flavor.contains("Demo") || AppInfo.applicationId.contains("demo")) {
            "http://applet.shop.example:9655/"
        } else {
            if (AppInfo.flavor.contains("Uat")) {
                "http://uat.shop.example:9655/"
            } else {
                "https://shop.example:9655/"
            }
        }
    }

    private fun getApiBaseUrl(modelName: String): String {
        return if (modelName.isEmpty()) {
            getBaseUrl() + "api/"
        } else {
            getBaseUrl() + "api/" + modelName + "/"
        }
    }
}
