/*
 * Drives a loading dialog for an RxJava request and turns its emissions into callbacks. The stream
 * is observed as Any because it mixes two kinds of item: Double values are upload progress and
 * BaseResponse values are the final result. onSubscribe keeps the Disposable, so cancelling the
 * dialog can stop the request and report onEnd(false). A response saves any token, then calls
 * onSuccess or onFail, then onEnd, then closes the dialog. Errors are mapped to a NetworkError
 * toast before the same onEnd(false) and dismissal. Subclasses supply onSuccess and may override
 * onEnd.
 */
package app.network.upload

import android.content.Context
import android.content.DialogInterface
import android.net.ParseException
import android.util.Log
import android.widget.Toast
import app.network.NetworkError
import com.melbenix.shop.utils.SpHelper
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.AppInfo
import app.toast.ToastUtils
import com.google.gson.JsonParseException
import com.google.gson.internal.LinkedTreeMap
import com.melbenix.shop.R
import com.melbenix.shop.base.Base
import com.melbenix.shop.network.BaseResponse
import com.six.baseblock.dialog.LoadingDialog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.json.JSONException
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.DecimalFormat

/**
 * T is the type of BaseResponse.data handed to onSuccess. JvmOverloads lets Java callers pass only
 * the context, or the context and isShowLoading.
 */
abstract class DefProcessObserver<T> @JvmOverloads constructor(
    private val context: Context, isShowLoading: Boolean = true, loadingMsg: CharSequence? = context.getString(R.string.loading)
) : Observer<Any> {

    private val decimalFormat = DecimalFormat("0.00") //构造方法的字符格式这里如果小数不足2位,会以0补足.

    /**
     * Stays null until onSubscribe runs, so cancelling the dialog before that disposes nothing and
     * skips onEnd.
     */
    private var disposed: Disposable? = null

    private var loadingDialog: LoadingDialog? = null

    init {
        if (isShowLoading) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialogUtil.createLoadingDialog(context, loadingMsg, DialogInterface.OnCancelListener {
                    //当取消Dialog的时候,取消订阅
                    if (disposed != null && !disposed!!.isDisposed) {
                        disposed!!.dispose()
                        onEnd(false)
                    }
                })
            }
            // The dialog appears as soon as the observer is built, before any subscription exists.
            if (loadingDialog != null && !loadingDialog!!.isShowing) {
                loadingDialog!!.show()
            }
        }
    }

    override fun onSubscribe(d: Disposable) {
        disposed = d
    }

    override fun onComplete() {
        Log.e("net", "onComplete()")
    }

    /**
     * Checks run in order and the first match wins. A SocketTimeoutException, for example, is an
     * InterruptedIOException and ends as CONNECT_TIMEOUT.
     */
    override fun onError(e: Throwable) {
        if (e is HttpException) {
            if (AppInfo.isDebug) {
                try {
                    // In debug builds the raw response and error body are toasted in place of the
                    // mapped message. If either is null, the !! throws and the catch falls back to
                    // BAD_NETWORK.
                    val body = e.response()!!.errorBody()!!.string()
                    ToastUtils.showToast(e.response().toString() + "\n" + body, Toast.LENGTH_LONG)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    onException(NetworkError.BAD_NETWORK, e)
                }
            } else {
                onException(NetworkError.BAD_NETWORK, e)
            }
        } else if (e is ConnectException || e is UnknownHostException) {
            //   连接错误
            onException(NetworkError.CONNECT_ERROR, e)
        } else if (e is InterruptedIOException) {
            //  连接超时
            onException(NetworkError.CONNECT_TIMEOUT, e)
        } else if (e is JsonParseException || e is JSONException || e is ParseException) {
            //  解析错误
            onException(NetworkError.PARSE_ERROR, e)
        } else {
            onException(NetworkError.UNKNOWN_ERROR, e)
        }
        // Every error path, including the debug toast, still reports failure and closes the
        // dialog.
        onEnd(false)
        dismissLoading()
    }

    /**
     * Protected so subclasses can raise the same log and toast for their own failures.
     */
    protected fun onException(reason: NetworkError, e: Throwable) {
        e.printStackTrace()
        LogUtils.d("onException:" + context.getString(reason.messageRes))
        ToastUtils.showToast(reason.messageRes)
    }

    override fun onNext(t: Any) {
        // Items that are neither a Double nor a BaseResponse are ignored without closing the
        // dialog.
        if (t is Double) {
            onProgress(t)
        } else if (t is BaseResponse<*>) {
            //返回数据中带有token时保存
            val result = t as BaseResponse<T>
            val data = result.data
            if (data is Base) {
                val token = data.token
                // A non-empty token in the data replaces the stored SpHelper.userId, whether data
                // is a Base or a raw Gson map. This runs before the success check, so failed
                // responses also save it.
                if (token != null && token.isNotEmpty()) {
                    SpHelper.userId = token
                }
            } else if (data is LinkedTreeMap<*, *>) {
                val token = data["token"]
                if (token is String && token.isNotEmpty()) {
                    SpHelper.userId=token
                }
            }
            // onEnd always follows onSuccess or onFail, and the dialog closes only after both have
            // run.
            if (result.isSuccess) {
                onSuccess(data)
                onEnd(true)
            } else {
                onFail(result)
                onEnd(false)
            }
            dismissLoading()
        }
    }

    /**
     * The value is capped below 100 so the dialog never reads complete before the response
     * arrives. For example, 42.5 shows "42.50%" and 100.0 shows "99.99%". Nothing happens when no
     * dialog was created.
     */
    fun onProgress(percent: Double) {
        LogUtils.e("percent:$percent")
        if (loadingDialog != null) {
            var shownPercent = percent
            if (shownPercent >= 100) {
                shownPercent = 99.99
            }
            if (loadingDialog != null) {
                loadingDialog!!.setMessage(decimalFormat.format(shownPercent) + "%")
            }
        }
    }

    /**
     * Not open, so subclasses cannot replace the failure toast.
     */
    fun onFail(data: BaseResponse<T>) {
        ToastUtils.showToast(data.errorMessage)
    }

    private fun dismissLoading() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog?.dismiss()
        }
    }

    protected abstract fun onSuccess(data: T?)

    open fun onEnd(success: Boolean) {}
}
