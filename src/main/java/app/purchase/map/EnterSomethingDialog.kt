/*
 * Wraps an AlertDialog built from a layout holding a TextInputLayout field and two buttons. The
 * setters return the dialog itself so calls can be chained. Button clicks only forward
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE to the callback from doOnButtonClick, so the
 * dialog stays open until that callback calls dismiss. Each time it is shown, after a 150 ms
 * delay, the field takes focus, its cursor moves to the end and the keyboard opens.
 */
package app.purchase.map

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.toast.KeyboardUtil
import com.google.android.material.textfield.TextInputLayout
import com.melbenix.shop.R

class EnterSomethingDialog(context: Context, private val hint: String) {

    private var editText: EditText?
    private var listener: OnClickListener? = null
    private var dialog: AlertDialog?

    init {
        val contentView = View.inflate(context, R.layout.dialog_enter_something, null)
        editText = contentView.findViewById<TextInputLayout>(R.id.text_input_layout).editText
        editText?.hint = hint

        //取消、确认
        contentView.findViewById<View>(R.id.btn_positive).setOnClickListener { listener?.onButtonClick(this, DialogInterface.BUTTON_POSITIVE) }
        // With no callback registered, both buttons do nothing.
        contentView.findViewById<View>(R.id.btnNegative).setOnClickListener { listener?.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE) }

        dialog = AlertDialog.Builder(context, R.style.EnterSomethingDialog)
            .setView(contentView)
            .create()
            .apply {
                setOnShowListener {
                    //打开键盘 有延时
                    editText?.postDelayed({
                        //获取焦点
                        editText?.isFocusable = true
                        editText?.isFocusableInTouchMode = true
                        editText?.requestFocus()
                        //光标位置
                        editText?.let { it.setSelection(it.text.length) }
                        KeyboardUtil.showKeyboard(editText!!)
                    }, 150)
                }
            }
    }

    fun getText(): CharSequence? {
        return editText?.text
    }

    fun setDecimalInputType(): EnterSomethingDialog {
        editText?.inputType = 12274  //小数点输入
        return this
    }

    /**
     * 支持 \n 换行
     */
    fun setMultiTextInputType(): EnterSomethingDialog {
        editText?.let {
            // Assigning inputType replaces all earlier bits, so any flags set before are dropped.
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            it.maxLines = 3
            it.isSingleLine = false
        }
        return this
    }

    fun setNumberInputType(): EnterSomethingDialog {
        editText?.inputType = 4082
        return this
    }

    fun setTextInputType(): EnterSomethingDialog {
        editText?.inputType = InputType.TYPE_CLASS_TEXT
        return this
    }

    fun show() {
        // The hint from the constructor is reapplied on every show.
        editText?.hint = hint
        dialog?.show()
    }

    fun getDialog(): AlertDialog? {
        return dialog;
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun setCancelTouchOutside(cancel: Boolean): EnterSomethingDialog {
        dialog?.setCanceledOnTouchOutside(cancel)
        return this
    }

    /**
     * Moves the cursor after the new text. A null argument leaves the field empty with the cursor
     * at 0.
     */
    fun setText(text: CharSequence?): EnterSomethingDialog {
        editText?.let {
            it.setText(text)
            it.setSelection(it.text.length)
        }
        return this
    }

    /**
     * 设置按钮点击回调
     */
    fun doOnButtonClick(action: (EnterSomethingDialog, Int) -> Unit): EnterSomethingDialog {
        // Replaces any earlier callback, so only the last one registered receives clicks.
        listener = object : OnClickListener {
            override fun onButtonClick(dialog: EnterSomethingDialog, which: Int) {
                action(dialog, which)
            }
        }
        return this
    }

    interface OnClickListener {
        fun onButtonClick(dialog: EnterSomethingDialog, which: Int)
    }
}
