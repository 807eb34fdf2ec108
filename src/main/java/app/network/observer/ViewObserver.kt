package app.network.observer

import android.content.Context
import android.view.View
import java.lang.ref.WeakReference

/**
 * Loading is shown by toggling this view's visibility rather than a dialog. If the view is null or
 * collected, nothing happens.
 */
abstract class ViewObserver<T> @JvmOverloads constructor( view: View?,isShowLoading: Boolean = true): DefObserver<T>(view?.context,false,null) {
   private var view : WeakReference<View?> = WeakReference(view)
   // Shown here, once the view is set: the base constructor runs before this class's fields exist.
   init { if (isShowLoading) showLoading(null, null) }
    override fun showLoading(
        contextWeakReference: WeakReference<Context>?,
        msg: CharSequence?
    ) {
        view.get()?.visibility = View.VISIBLE
    }

    override fun dismissLoading(contextWeakReference: WeakReference<Context>?) {
        view.get()?.visibility = View.GONE
    }
}
