package com.melbenix.shop.ui.activity.order

import android.content.DialogInterface

// Runs the optional action when the dialog button is clicked.
class ConfirmClickListener(private val action: (() -> Unit)?) : DialogInterface.OnClickListener {
    /**
     * The dialog and button index are ignored, and a null action does nothing.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action?.invoke()
    }
}
