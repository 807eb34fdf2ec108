package app.coupon

import android.view.View

/**
 * A click listener that runs [action] on every click of the view it is set on.
 */
class InvokeClickListener(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) = action()
}
