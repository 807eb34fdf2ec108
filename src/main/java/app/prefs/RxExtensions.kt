/*
 * Extension functions that attach an anonymous observer subclass to an RxJava Observable or to an
 * AutoDispose ObservableSubscribeProxy, and route that observer's hooks to caller lambdas.
 * observeOnMain and subscribeOnIO set the threads, autoDispose turns an Observable into a proxy
 * tied to a lifecycle event, and each subscribe helper then ends the chain, often as
 * subscribeOnIO().observeOnMain().autoDispose(owner).subscribeDef(...). Most helpers take
 * Observable<BaseResponse<T>> and hand only T to success, while subscribeSimple and dontCareResult
 * accept any Observable<T>. The proxy overloads repeat the Observable ones but on the subscription
 * that autoDispose bound to the lifecycle.
 */
package app.prefs

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.network.NetworkError
import app.network.observer.DefObserver
import app.network.observer.GuardedObserver
import app.network.observer.LoadingObserver
import app.network.observer.ViewObserver
import app.toast.AppInfo
import app.toast.LoadingDialogUtil
import app.ui.observer.ValueObserver
import com.melbenix.shop.R
import com.melbenix.shop.network.BaseResponse
import com.six.baseblock.dialog.LoadingDialog
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * observeOn moves only the emissions below it to the main thread, so call this after the upstream
 * work and before a subscribe helper whose callbacks touch views.
 */
fun <T> Observable<T>.observeOnMain(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

/**
 * In RxJava only the subscribeOn nearest the source takes effect, so this has no effect if an
 * earlier subscribeOn already picked a scheduler.
 */
fun <T> Observable<T>.subscribeOnIO(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

/**
 * Accepts any Observable<T>, not only BaseResponse streams, and showLoading defaults to false
 * here; with a null context the default loadingMsg is also null.
 */
fun <T> Observable<T>.subscribeSimple(
    context: Context? = null,
    showLoading: Boolean = false,
    loadingMsg: CharSequence? = context?.getString(R.string.loading),
    success: ((t: T?) -> Unit)? = null
) {
    // The context is held through a WeakReference, so this observer keeps no strong reference to
    // it; a null context gives a null reference and showLoading then does nothing.
    subscribe(object : ValueObserver<T>(context?.let { WeakReference(it) }, showLoading, loadingMsg) {
        // Created lazily on the first showLoading and reused afterwards, so repeated calls show
        // the same dialog instead of building a new one.
        var loadingDialog: LoadingDialog? = null

        override fun showLoading(reference: WeakReference<Context>?, loadingMsg: CharSequence?) {
            // If the Context has been collected, get() returns null and no dialog is created or
            // shown.
            reference?.get()?.let {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialogUtil.createLoadingDialog(it, loadingMsg, null)
                }
                loadingDialog?.show()
            }
        }

        // Dismisses only the dialog that showLoading created; the reference argument is ignored,
        // and if no dialog was ever created nothing happens.
        override fun dismissLoading(reference: WeakReference<Context>?) {
            loadingDialog?.dismiss()
        }

        // Returning true for every value means this check never marks an emission as a failure.
        override fun isSuccessful(value: T): Boolean {
            return true
        }

        override fun handleSuccess(value: T?) {
            success?.invoke(value)
        }
    })
}

/**
 * Unlike subscribeSimple, the Context goes to LoadingObserver directly rather than inside a
 * WeakReference.
 */
fun <T> Observable<T>.dontCareResult(
    context: Context? = null,
    showLoading: Boolean = false,
    loadingMsg: CharSequence? = context?.getString(R.string.loading),
    success: ((t: T?) -> Unit)? = null
) {
    subscribe(object : LoadingObserver<T>(context, showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

/**
 * Context is required here and showLoading defaults to true; success receives the payload T, not
 * the BaseResponse wrapper.
 */
fun <T> Observable<BaseResponse<T>>.subscribeDef(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?) -> Unit)?
) {
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

fun <T> Observable<BaseResponse<T>>.subscribeDefWithResult(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?, baseResponse: BaseResponse<T>?) -> Unit)?
) {
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            // baseResponse is read from the DefObserver instance, so success sees both the payload
            // and that wrapper, which its type allows to be null.
            success?.invoke(t, baseResponse)
        }
    })
}

// fail and exception return true when they handled the case themselves, which skips the default handling
fun <T> Observable<BaseResponse<T>>.subscribeDefWithCallbacks(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?) -> Unit)?,
    fail: ((baseResponse: BaseResponse<T>) -> Boolean)? = null,
    exception: ((reason: NetworkError, e: Throwable) -> Boolean)? = null,
    end: ((success: Boolean) -> Unit)? = null
) {
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {

        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }

        override fun onEnd(success: Boolean) {
            // The base onEnd runs first, then end.
            super.onEnd(success)
            end?.invoke(success)
        }

        override fun onFail(baseResponse: BaseResponse<T>) {
            // For example, a fail lambda that returns true for one response code and false
            // otherwise keeps the base handling for every other code.
            if (fail == null || !fail.invoke(baseResponse)) {
                super.onFail(baseResponse)
            }
        }

        override fun onException(error: NetworkError, throwable: Throwable) {
            if (exception == null || !exception.invoke(error, throwable)) {
                super.onException(error, throwable)
            }
        }
    })
}

/**
 * Combines subscribeDefWithResult and subscribeDefWithCallbacks: success gets the observer's
 * baseResponse, while fail and exception can suppress the base handling.
 */
fun <T> Observable<BaseResponse<T>>.subscribeDefWithResultCallbacks(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?, baseResponse: BaseResponse<T>?) -> Unit)?,
    fail: ((baseResponse: BaseResponse<T>) -> Boolean)? = null,
    exception: ((reason: NetworkError, e: Throwable) -> Boolean)? = null,
    end: ((success: Boolean) -> Unit)? = null
) {
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {

        override fun onSuccess(t: T?) {
            // baseResponse comes from the observer itself, not from onSuccess's argument.
            success?.invoke(t, baseResponse)
        }

        override fun onEnd(success: Boolean) {
            // The base onEnd runs first, then end receives the same flag.
            super.onEnd(success)
            end?.invoke(success)
        }

        override fun onFail(baseResponse: BaseResponse<T>) {
            // A null fail, or one that returns false, falls through to DefObserver's own onFail.
            if (fail == null || !fail.invoke(baseResponse)) {
                super.onFail(baseResponse)
            }
        }

        override fun onException(error: NetworkError, throwable: Throwable) {
            if (exception == null || !exception.invoke(error, throwable)) {
                super.onException(error, throwable)
            }
        }
    })
}

/**
 * Loading state goes through a View given to ViewObserver instead of a Context, so there is no
 * loadingMsg parameter.
 */
fun <T> Observable<BaseResponse<T>>.subscribeViewLoading(
    loading: View?,
    showLoading: Boolean = true,
    success: ((t: T?) -> Unit)?
) {
    subscribe(object : ViewObserver<T>(loading, showLoading) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

fun <T> Observable<BaseResponse<T>>.subscribeViewLoadingWithCallbacks(
    loading: View?,
    showLoading: Boolean = true,
    success: ((t: T?) -> Unit)?,
    fail: ((baseResponse: BaseResponse<T>) -> Boolean)? = null,
    exception: ((reason: NetworkError, e: Throwable) -> Boolean)? = null,
    end: ((success: Boolean) -> Unit)? = null
) {
    subscribe(object : ViewObserver<T>(loading, showLoading) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }

        override fun onEnd(success: Boolean) {
            super.onEnd(success)
            end?.invoke(success)
        }

        override fun onFail(baseResponse: BaseResponse<T>) {
            // As with the DefObserver variants, returning true from fail skips ViewObserver's own
            // onFail.
            if (fail == null || !fail.invoke(baseResponse)) {
                super.onFail(baseResponse)
            }
        }

        override fun onException(error: NetworkError, throwable: Throwable) {
            if (exception == null || !exception.invoke(error, throwable)) {
                super.onException(error, throwable)
            }
        }
    })
}

/**
 * No Context is needed; the default loadingMsg reads AppInfo.application when the call is made, so
 * that must already be set whenever the default is used.
 */
fun <T> Observable<BaseResponse<T>>.subscribeNoToast(
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = AppInfo.application.getString(R.string.loading),
    success: ((t: T?) -> Unit)?
) {
    subscribe(object : GuardedObserver<T>(showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

/**
 * as is backticked because it is a Kotlin keyword; the returned proxy disposes the subscription
 * when owner reaches untilEvent, ON_DESTROY unless another event is given.
 */
fun <T> Observable<T>.autoDispose(owner: LifecycleOwner, untilEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY): ObservableSubscribeProxy<T> {
    return `as`(AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(owner, untilEvent)))
}

/**
 * Same as the Observable overload, but the subscription is bound to the lifecycle given to
 * autoDispose.
 */
fun <T> ObservableSubscribeProxy<BaseResponse<T>>.subscribeDef(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?) -> Unit)?
) {
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

/**
 * success receives the payload and the DefObserver's baseResponse property, as in the Observable
 * version.
 */
fun <T> ObservableSubscribeProxy<BaseResponse<T>>.subscribeDefWithResult(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?, baseResponse: BaseResponse<T>?) -> Unit)?
) {
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            success?.invoke(t, baseResponse)
        }
    })
}

fun <T> ObservableSubscribeProxy<BaseResponse<T>>.subscribeDefWithCallbacks(
    context: Context,
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = context.getString(R.string.loading),
    success: ((t: T?) -> Unit)?,
    fail: ((baseResponse: BaseResponse<T>) -> Boolean)? = null,
    exception: ((reason: NetworkError, e: Throwable) -> Boolean)? = null,
    end: ((success: Boolean) -> Unit)? = null
) {
    // Callback rules match the Observable overload: end runs after the base onEnd, and fail or
    // exception returning true skip the base handlers.
    subscribe(object : DefObserver<T>(context, showLoading, loadingMsg) {

        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }

        override fun onEnd(success: Boolean) {
            super.onEnd(success)
            end?.invoke(success)
        }

        override fun onFail(baseResponse: BaseResponse<T>) {
            if (fail == null || !fail.invoke(baseResponse)) {
                super.onFail(baseResponse)
            }
        }

        override fun onException(error: NetworkError, throwable: Throwable) {
            if (exception == null || !exception.invoke(error, throwable)) {
                super.onException(error, throwable)
            }
        }
    })
}

/**
 * Lifecycle-bound counterpart of subscribeNoToast, with the same AppInfo.application default for
 * loadingMsg.
 */
fun <T> ObservableSubscribeProxy<BaseResponse<T>>.subscribeNoToast(
    showLoading: Boolean = true,
    loadingMsg: CharSequence? = AppInfo.application.getString(R.string.loading),
    success: ((t: T?) -> Unit)?
) {
    subscribe(object : GuardedObserver<T>(showLoading, loadingMsg) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

/**
 * Parameter order differs from the Observable overload, since success comes second and context has
 * no default; isShowLoading also defaults to true here instead of false.
 */
fun <T> ObservableSubscribeProxy<T>.subscribeSimple(
    context: Context?,
    success: ((t: T?) -> Unit)?,
    isShowLoading: Boolean = true,
    loadingMsg: CharSequence? = context?.getString(R.string.loading)
) {
    // Same lazy, reused dialog as the Observable version: the context is weakly referenced, and no
    // dialog appears if it is gone.
    subscribe(object : ValueObserver<T>(context?.let { WeakReference(it) }, isShowLoading, loadingMsg) {
        var loadingDialog: LoadingDialog? = null

        override fun showLoading(reference: WeakReference<Context>?, loadingMsg: CharSequence?) {
            reference?.get()?.let {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialogUtil.createLoadingDialog(it, loadingMsg, null)
                }
                loadingDialog?.show()
            }
        }

        override fun dismissLoading(reference: WeakReference<Context>?) {
            loadingDialog?.dismiss()
        }

        // Each value passes this check, so every emission goes on to handleSuccess in the same way
        // as the Observable version.
        override fun isSuccessful(value: T): Boolean {
            return true
        }

        override fun handleSuccess(value: T?) {
            success?.invoke(value)
        }
    })
}

/**
 * Lifecycle-bound form of subscribeViewLoading; loading stays nullable here.
 */
fun <T> ObservableSubscribeProxy<BaseResponse<T>>.subscribeViewLoading(
    loading: View?,
    showLoading: Boolean = true,
    success: ((t: T?) -> Unit)?
) {
    subscribe(object : ViewObserver<T>(loading, showLoading) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }
    })
}

/**
 * Unlike the Observable overload, loading is a non-null View here, so callers cannot pass null.
 */
fun <T> ObservableSubscribeProxy<BaseResponse<T>>.subscribeViewLoadingWithCallbacks(
    loading: View,
    showLoading: Boolean = true,
    success: ((t: T?) -> Unit)?,
    fail: ((baseResponse: BaseResponse<T>) -> Boolean)? = null,
    exception: ((reason: NetworkError, e: Throwable) -> Boolean)? = null,
    end: ((success: Boolean) -> Unit)? = null
) {
    subscribe(object : ViewObserver<T>(loading, showLoading) {
        override fun onSuccess(t: T?) {
            success?.invoke(t)
        }

        // end runs after the base onEnd.
        override fun onEnd(success: Boolean) {
            super.onEnd(success)
            end?.invoke(success)
        }

        override fun onFail(baseResponse: BaseResponse<T>) {
            // A null fail, or one returning false, lets ViewObserver's own onFail run.
            if (fail == null || !fail.invoke(baseResponse)) {
                super.onFail(baseResponse)
            }
        }

        override fun onException(error: NetworkError, throwable: Throwable) {
            // Here, as in the Observable overload, exception can suppress the default handling by
            // returning true.
            if (exception == null || !exception.invoke(error, throwable)) {
                super.onException(error, throwable)
            }
        }
    })
}
