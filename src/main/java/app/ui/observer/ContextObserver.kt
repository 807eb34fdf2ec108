/*
 * Bridges an RxJava Observer to UI callbacks: loading shows on construction, and isSuccessful
 * routes each onNext either to transform plus handleSuccess or to handleFailure with the raw
 * value, after which loading is dismissed. onSubscribe and onComplete do nothing.
 */
package app.ui.observer

import android.content.Context
import androidx.annotation.CallSuper
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

abstract class ContextObserver<T1, T2> @JvmOverloads  constructor(
    var contextRef: WeakReference<Context>?,
    withLoading: Boolean = true,
    loadMessage: CharSequence? = null,
): Observer<T1> {

    /**
     * showLoading runs from the base initializer, before subclass properties are set, so
     * implementations must not depend on their own fields.
     */
    init {
        if(withLoading) {
            showLoading(contextRef, loadMessage)
        }
    }

    abstract fun showLoading(ref: WeakReference<Context>?, msg: CharSequence?)

    abstract fun isSuccessful(t: T1): Boolean

    abstract fun handleSuccess(r: T2?)

    abstract fun handleFailure(r: T1)

    abstract fun transform(t: T1): T2?

    abstract fun dismissLoading(ref: WeakReference<Context>?)

    override fun onSubscribe(d: Disposable) { }

    /**
     * Each emission ends in dismissLoading, whichever branch runs; onEnd fires only
     * after the success or failure handler.
     */
    override fun onNext(t: T1) {
        if(isSuccessful(t)) {
            // transform may return null, and handleSuccess receives it as is.
            handleSuccess(transform(t))
            onEnd(true)
        } else {
            handleFailure(t)
            onEnd(false)
        }
        dismissLoading(contextRef)
    }

    @CallSuper
    override fun onError(e: Throwable) {
        // Errors skip handleFailure; only onEnd(false) and dismissLoading run.
        onEnd(false)
        dismissLoading(contextRef)
    }

    open fun onEnd(isSuccessful: Boolean) { }

    override fun onComplete() { }

}
