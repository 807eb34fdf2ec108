/*
 * Builds its view in code: a vertical, centred layout with a spinner above the message line, with
 * no title. setMessage updates the TextView held in a field.
 */
package com.six.baseblock.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog

/**
 * The loading dialog: a spinner over a message line, which setMessage may change while it shows.
 */
class LoadingDialog(context: Context) : AppCompatDialog(context) {
    /**
     * Created along with the dialog, so setMessage works even before show.
     */
    private val messageView = TextView(context)

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // 16dp padding, turned into pixels.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(messageView)
        })
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
        // A null or empty message hides the line, leaving the spinner alone.
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
