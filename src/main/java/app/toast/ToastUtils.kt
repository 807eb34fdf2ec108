/*
 * Shows toasts from the application context and drops a repeat of the same text, compared
 * case-insensitively, within 2.5 seconds. A positive icon inflates a custom layout with the icon
 * left of the text; otherwise a standard text toast is made.
 */
package app.toast

import android.app.Application
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.melbenix.shop.R

object ToastUtils {

    /**
     * init must run first, because reading this before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app : Application

    @JvmStatic
    fun init(application: Application) {
        app = application
    }

    /**
     * This and lastMessage change only after a toast is shown, so suppressed calls do not extend
     * the window.
     */
    private var lastToastTime: Long = 0

    private var lastMessage: String? = ""

    @JvmStatic
    fun showToast(@StringRes resId: Int) {
        // Icon 0 selects the plain toast path.
        showToast(app.getString(resId), Toast.LENGTH_SHORT, 0, 0, null)
    }

    @JvmStatic
    @JvmOverloads
    fun showToast(
        message: String?, duration: Int = Toast.LENGTH_SHORT,
        icon: Int = 0, gravity: Int = 0, listener: View.OnAttachStateChangeListener? = null
    ) {
        if (!TextUtils.isEmpty(message)) {
            // For example, "Saved" at 0 ms then "saved" at 2000 ms is dropped, but at 2600 ms it
            // shows.
            val currentTime = System.currentTimeMillis()
            // The same message is not shown again within 2.5 seconds
            if (!message.equals(lastMessage, ignoreCase = true) || Math.abs(currentTime - lastToastTime) > 2500) {
                if (icon > 0) {
                    val contentView: View = LayoutInflater.from(app).inflate(R.layout.view_base_toast, null)
                    val tv_message: TextView = contentView.findViewById(R.id.toast_msg)
                    tv_message.text = message
                    tv_message.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)

                    if (listener != null) {
                        contentView.addOnAttachStateChangeListener(listener)
                    }

                    val toast = Toast(app)
                    toast.view = contentView
                    // Only Gravity.CENTER gets no offset; every other gravity, including the
                    // default 0, is shifted by 35 on y.
                    if (gravity == Gravity.CENTER) {
                        toast.setGravity(gravity, 0, 0)
                    } else {
                        toast.setGravity(gravity, 0, 35)
                    }
                    toast.duration = duration
                    toast.show()
                } else {
                    Toast.makeText(app, message, duration).show()
                }

                // The isEmpty check has already excluded null, so in practice the throw branch is
                // not reached.
                if (message != null) {
                    lastMessage = message
                } else {
                    throw NullPointerException()
                }
                lastToastTime = System.currentTimeMillis()
            }
        }
    }
}
