/*
 * Adapts ContextObserver to BaseResponse replies. A reply counts as successful when isSuccess is
 * true. Its data goes through transform, which keeps the whole response and saves any non-empty
 * token, and then reaches the subclass's onSuccess. Unsuccessful replies go to onFail, and thrown
 * errors are mapped by type to a NetworkError and handed to onException. One loading dialog is
 * built on the first showLoading call and reused by later show and dismiss calls.
 */
package app.network.observer

import android.content.Context
import android.net.ParseException
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.network.NetworkError
import com.melbenix.shop.utils.SpHelper
import app.toast.ActivityStack
import app.toast.AppInfo
import app.toast.LoadingDialogUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import app.ui.observer.ContextObserver
import com.google.gson.JsonParseException
import com.google.gson.internal.LinkedTreeMap
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.Base
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.six.baseblock.dialog.LoadingDialog
import com.six.network.ApiException
import java.io.InterruptedIOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.UnknownHostException
import org.json.JSONException
import retrofit2.HttpException

abstract class DefObserver<T>: ContextObserver<BaseResponse<T>, T> {
    var mContext: Context? = null
    /**
     * Built once, on the first showLoading that has a live context, so repeated show calls reuse
     * one dialog instead of stacking new ones.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Holds the last response passed to transform, and stays null until then.
     */
    var baseResponse: BaseResponse<T>? = null
        private set

    @JvmOverloads
    constructor(
        mContext: Context? = null,
        isShowLoading: Boolean = true,
        loadingMsg: CharSequence? = mContext?.getString(R.string.loading)
    ) : super(mContext?.let { WeakReference(it) }, isShowLoading,loadingMsg) {
        this.mContext = mContext
    }


    override fun onError(e: Throwable) {
        super.onError(e)
        // Branches are tried top down, so a SocketTimeoutException, which is an
        // InterruptedIOException, ends in CONNECT_TIMEOUT, and any unlisted type falls through to
        // UNKNOWN_ERROR.
        when (e) {
            is HttpException,
            is ApiException -> {
                onException(NetworkError.BAD_NETWORK,e)
            }
            is ConnectException,
            is UnknownHostException -> {
                onException(NetworkError.CONNECT_ERROR,e)
            }
            is InterruptedIOException -> {
                onException(NetworkError.CONNECT_TIMEOUT,e)
            }
            is JsonParseException,
            is JSONException,
            is ParseException -> {
                onException(NetworkError.PARSE_ERROR,e)

            }
            else -> {
                onException(NetworkError.UNKNOWN_ERROR,e)
            }
        }
    }

    override fun isSuccessful(result: BaseResponse<T>): Boolean {
        return result.isSuccess
    }

    abstract fun onSuccess(t: T?)

    /**
     * Being final, this forces subclasses to take successful data through onSuccess.
     */
    final override fun handleSuccess(r: T?) = onSuccess(r)

    override fun handleFailure(t: BaseResponse<T>) = onFail(t)

    open fun onFail(t: BaseResponse<T>) {
        // code 5: the login has expired
        if (t.code == 5) {
            // The `!!` requires an activity on ActivityStack when a code 5 reply arrives.
            val activity = ActivityStack.topActivity!!
            AlertDialog.Builder(activity)
                .setTitle("登录失效")
                .setMessage("登录失效，请重新登录")
                .setPositiveButton("确定") { _, _ ->
                    LoginActivity.start(activity)
                }
                .setNegativeButton("取消") { _, _ -> MelbenixApplication.onLoginCancelled() }
                .setCancelable(false)
                .show()
        }
        // Runs for every failure, so a code 5 reply shows both the dialog and this toast.
        ToastUtils.showToast(t.errorMessage);
    }

    override fun showLoading(contextWeakReference: WeakReference<Context>?, msg: CharSequence?) {
        // A null or cleared reference shows nothing.
        contextWeakReference?.get()?.let { context ->
            if (null == loadingDialog) {
                loadingDialog = LoadingDialogUtil.createLoadingDialog(context, msg, null)
            }
            loadingDialog?.show()
        }
    }

    override fun dismissLoading(contextWeakReference: WeakReference<Context>?) {
        loadingDialog?.dismiss()
    }

    /**
     * Keeps the whole response, and saves any non-empty token through SpHelper.token before the
     * data is passed on.
     */
    override fun transform(t: BaseResponse<T>): T? {
        baseResponse = t
        val data = t.data
        // When the data is a Base, a token is saved only if it is non-null and non-empty, and the
        // early return skips the map check.
        if(data is Base){
            if(data.token?.isNotEmpty() == true ){
                SpHelper.token = data.token!!
            }
            return data
        }
        // Gson may parse untyped data into a LinkedTreeMap, and then only a non-empty String under
        // "token" is saved.
        if(data is LinkedTreeMap<*,*>){
            val token = data.get("token")
            if(token is String && token.isNotEmpty()){
                SpHelper.token = token
            }
        }
        return data
    }

    open fun onException(reason: NetworkError,e:Throwable){
        // In debug builds an HTTP error toasts the raw response and its error body. If reading the
        // body throws, the BAD_NETWORK message is shown instead.
        if(AppInfo.isDebug && e is HttpException){
            try {
                val errorBody = e.response()?.errorBody()?.string()
                ToastUtils.showToast("${e.response()}\n$errorBody",Toast.LENGTH_LONG)
            }catch (e1:Exception){
                e1.printStackTrace()
                ToastUtils.showToast(NetworkError.BAD_NETWORK.messageRes)
            }
        }else{
            e.printStackTrace()
            // With no context the logged message reads "null", but the toast still shows the
            // reason's message.
            LogUtils.d("onException:${mContext?.getString(reason.messageRes)}")
            ToastUtils.showToast(reason.messageRes)
        }
    }
}
