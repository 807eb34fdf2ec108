/*
 * Narrows ContextObserver to a single type by passing each value through unchanged, and by default
 * makes failure handling a no-op.
 */
package app.ui.observer

import android.content.Context
import java.lang.ref.WeakReference

abstract class ValueObserver<T> @JvmOverloads  constructor(
    ref: WeakReference<Context>?,
    withLoading: Boolean = true,
    msg: CharSequence? = null,
) : ContextObserver<T, T>(ref, withLoading, msg) {

    override fun handleFailure(r: T) { }

    final override fun transform(t: T): T {
        return t
    }
}
