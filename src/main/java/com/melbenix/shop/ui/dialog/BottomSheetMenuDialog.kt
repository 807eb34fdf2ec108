/*
 * Shows a dialog pinned to the bottom of its window that lists items in a RecyclerView and reports
 * taps through DialogInterface listeners. The nested Builder collects the items, the item
 * listener, the cancel label and the cancel listener, then passes them to the private constructor.
 * The views are built only in onCreate, so nothing is inflated until the dialog is first shown.
 * Item taps pass the adapter position as which, while closing or cancelling passes -1.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.adapter.BottomSheetMenuAdapter

class BottomSheetMenuDialog<T> private constructor(
    context: Context,
    private val items: List<T>?,
    private val listener: DialogInterface.OnClickListener?,
    private val cancelListener: DialogInterface.OnClickListener?,
    private val cancelText: CharSequence?
) : AppCompatDialog(context, R.style.NoteBottomSheetDialog) {

    /**
     * Created with the dialog but filled only in init, from the items the constructor received.
     */
    private val adapter = BottomSheetMenuAdapter<T>()

    private fun init(context: Context) {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_menu, null, false)
        val rvMenu = root.findViewById<RecyclerView>(R.id.rv_menu)
        rvMenu.layoutManager = LinearLayoutManager(context)
        // Clearing both the view animation and the item animator lets rows appear and change
        // without animating.
        rvMenu.animation = null
        rvMenu.itemAnimator = null
        rvMenu.adapter = adapter
        adapter.setNewData(items)
        // The handler passes the adapter's position and does not dismiss the dialog, so a listener
        // that wants the sheet closed must dismiss it itself.
        adapter.doOnItemClick { _, _, _, position ->
            listener?.onClick(this, position)
        }
        // Closing the sheet reports which = -1 to the cancel listener
        val onClose: (View) -> Unit = {
            dismiss()
            cancelListener?.onClick(this, -1)
        }
        // The close view and the cancel text share onClose, which calls dismiss() rather than
        // cancel(), so the OnCancelListener below does not also fire and the cancel listener runs
        // once.
        root.findViewById<View>(R.id.view_close).setOnClickListener(onClose)
        root.findViewById<TextView>(R.id.tv_cancel).run {
            setOnClickListener(onClose)
            text = cancelText
        }
        // A back press or a tap outside cancels the dialog, which reaches the OnCancelListener and
        // also reports -1.
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(root)
        setOnCancelListener {
            cancelListener?.onClick(it, -1)
        }
        // Bottom gravity with MATCH_PARENT width and height makes the window fill the screen, with
        // its content placed at the bottom.
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
    }

    /**
     * init runs here, so the setup happens when the dialog is first shown, not in the constructor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    class Builder<T>(val context: Context) {

        private var items: List<T>? = null
        private var listener: DialogInterface.OnClickListener? = null

        /**
         * Default label kept unless a setCancelListener overload replaces it; passing null leaves
         * the cancel text empty.
         */
        private var cancelText: CharSequence? = "取消"
        private var cancelListener: DialogInterface.OnClickListener? = null

        /**
         * Each call builds a new, unshown dialog from the Builder's current values, and later
         * setter calls do not change dialogs already created.
         */
        fun create(): BottomSheetMenuDialog<T> {
            return BottomSheetMenuDialog(context, items, listener, cancelListener, cancelText)
        }

        fun show(): BottomSheetMenuDialog<T> {
            val dialog = create()
            dialog.show()
            return dialog
        }

        /**
         * asList gives a list backed by the array, so later writes to the array show in that list,
         * and a null listener clears any earlier one.
         */
        fun setItems(items: Array<T>?, listener: ((DialogInterface, Int) -> Unit)?): Builder<T> {
            this.items = items?.asList()
            this.listener = if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
            return this
        }

        fun setItems(items: Array<T>?, listener: DialogInterface.OnClickListener?): Builder<T> {
            this.items = items?.asList()
            this.listener = listener
            return this
        }

        fun setItems(items: List<T>?, listener: ((DialogInterface, Int) -> Unit)?): Builder<T> {
            this.items = items
            this.listener = if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
            return this
        }

        fun setItems(items: List<T>?, listener: DialogInterface.OnClickListener?): Builder<T> {
            this.items = items
            this.listener = listener
            return this
        }

        fun setCancelListener(cancelText: CharSequence?, listener: ((DialogInterface, Int) -> Unit)?): Builder<T> {
            this.cancelText = cancelText
            this.cancelListener = if (listener != null) DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } else null
            return this
        }

        /**
         * The default null listener lets a caller change only the label, and any earlier cancel
         * listener is dropped.
         */
        fun setCancelListener(cancelText: CharSequence?, listener: DialogInterface.OnClickListener? = null): Builder<T> {
            this.cancelText = cancelText
            this.cancelListener = listener
            return this
        }
    }
}
