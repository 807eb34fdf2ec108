/*
 * Treats every emission as success and ignores its value, leaving only the loading callbacks and
 * onEnd to act.
 */
package app.ui.observer

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The ERROR level turns any use into a compile error.
 */
@Deprecated("弃用", ReplaceWith("SilentObserver"), DeprecationLevel.ERROR)
abstract class AnyObserver
@JvmOverloads
constructor(ref: WeakReference<Context>?, withLoading: Boolean = true, msg: CharSequence? = null) :
    ValueObserver<Any>(ref, withLoading, msg) {

    override fun isSuccessful(t: Any): Boolean {
        return true
    }

    override fun handleSuccess(r: Any?) { }

}
