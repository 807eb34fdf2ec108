/*
 * Rx observer that shows a loading dialog through a weakly held context, saves any token found in
 * a response payload, and turns thrown errors into NetworkError categories with a toast.
 * handleSuccess stores the token before calling onSuccess. onError classifies the error before
 * deferring to the parent. A failed response with code 5 triggers logout before the parent's
 * handling.
 */
package app.network.observer

import android.content.Context
import android.net.ParseException
import android.widget.Toast
import app.network.NetworkError
import com.melbenix.shop.utils.SpHelper
import app.toast.AppInfo
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import app.ui.observer.ValueObserver
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.Base
import com.melbenix.shop.network.BaseResponse
import com.six.baseblock.dialog.LoadingDialog
import com.bumptech.glide.load.HttpException as GlideHttpException
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.JsonParseException
import org.json.JSONException
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * LoadingObserver: 用于Rx链式调用，管理请求显示和隐藏加载框。
 */
open class LoadingObserver<T>(
    context: Context?, showLoading: Boolean = false,
    loadingText: CharSequence? = context?.getString(R.string.loading)
) : ValueObserver<T>(context?.let { WeakReference(context) }, showLoading, loadingText) {

    // Created on the first showLoading that finds a live context, then reused, so later show and
    // dismiss calls act on the same dialog.
    private var loadingDialog: LoadingDialog? = null

    open fun onSuccess(t: T?) = Unit

    // Every value counts as successful, whatever its content.
    override fun isSuccessful(t: T): Boolean = true

    override fun handleSuccess(r: T?) {
        // The token is saved before onSuccess, so the subclass callback already sees the stored
        // token. A null result skips saving.
        r?.let { saveToken(it) }
        onSuccess(r)
    }

    override fun showLoading(reference: WeakReference<Context>?, charSequence: CharSequence?) {
        // If the context has been collected, nothing is created or shown.
        reference?.get()?.let { context ->
            if (loadingDialog == null) {
                loadingDialog = LoadingDialogUtil.createLoadingDialog(context, charSequence, null)
            }
            loadingDialog?.show()
        }
    }

    override fun dismissLoading(reference: WeakReference<Context>?) {
        // Uses the held dialog, so it works even after the context is gone, and does nothing if no
        // dialog was ever created.
        loadingDialog?.dismiss()
    }

    // Only BaseResponse data is inspected. A Base object, or a Gson LinkedTreeMap with a non-empty
    // String "token" entry, overwrites SpHelper.token. An empty or missing token leaves the stored
    // value unchanged.
    open fun saveToken(resp: T): Boolean {
        (resp as? BaseResponse<*>)?.data?.apply {
            when (this) {
                is Base -> {
                    if (!token.isNullOrEmpty()) {
                        SpHelper.token = token!!
                    }
                }

                // Gson 解析出的 Map 数据
                is LinkedTreeMap<*, *> -> {
                    get("token")?.let {
                        if (it is String && it.isNotEmpty()) {
                            SpHelper.token = it
                        }
                    }
                }
            }
        }
        // The result is always true.
        return true
    }

    /**
     * 按异常类型处理错误并提示错误信息
     *
     * @param t 错误对象
     */
    override fun onError(t: Throwable) {
        // Example: SocketTimeoutException extends InterruptedIOException, so a read timeout maps
        // to CONNECT_TIMEOUT.
        when (t) {
            is HttpException, is GlideHttpException -> onException(NetworkError.BAD_NETWORK, t)
            is ConnectException, is UnknownHostException -> onException(NetworkError.CONNECT_ERROR, t)
            is InterruptedIOException -> onException(NetworkError.CONNECT_TIMEOUT, t)
            is JsonParseException, is JSONException, is ParseException -> onException(NetworkError.PARSE_ERROR, t)
            else -> onException(NetworkError.UNKNOWN_ERROR, t)
        }
        // The parent's onError runs only after the classification and its toast.
        super.onError(t)
    }

    open fun onException(reason: NetworkError, t: Throwable) {
        // In debug builds, a Retrofit HttpException shows the raw response and error body. If
        // reading them throws, the toast falls back to the BAD_NETWORK message.
        if (AppInfo.isDebug && t is HttpException) {
            try {
                ToastUtils
                    .showToast(
                        "${t.response()?.toString()}\n${t.response()?.errorBody()?.string()}", Toast.LENGTH_LONG
                    )
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showToast(NetworkError.BAD_NETWORK.messageRes)
            }
        } else {
            // Every other case, including all non-debug builds, logs and toasts the chosen
            // NetworkError's message.
            t.printStackTrace()
            LogUtils.d("onException:" + AppInfo.application.getString(reason.messageRes))
            ToastUtils.showToast(reason.messageRes)
        }
    }

    /**
     * 失败响应：code 为 5 时退出登录
     * @param resp 响应数据
     */
    override fun handleFailure(resp: T) {
        (resp as? BaseResponse<*>)?.run {
            // Code 5 calls MelbenixApplication.onLogout. Any other code, or a response that is not
            // a BaseResponse, goes straight to the parent.
            when (code) {
                5 ->
                    MelbenixApplication.onLogout()
            }
        }
        super.handleFailure(resp)
    }

}
