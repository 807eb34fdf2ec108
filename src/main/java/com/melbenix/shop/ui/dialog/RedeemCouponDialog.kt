/*
 * Bottom dialog that collects a redeem code and hands it to onConfirm. onCreate runs init, which
 * builds the view and stores the input field in editText; show then opens the keyboard on that
 * field. Only the close button dismisses the dialog. It stays open after onConfirm, which receives
 * the dialog so the caller can close it.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialog
import app.toast.KeyboardUtil
import app.toast.ToastUtils
import com.melbenix.shop.R

class RedeemCouponDialog(
    context: Context,
    val onConfirm: (code: String, dialog: RedeemCouponDialog) -> Unit
) : AppCompatDialog(context, R.style.NoteBottomSheetDialog) {
    private fun init(context: Context) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_redeem_coupon_bottom_sheet, null, false)
        editText = contentView.findViewById<EditText>(R.id.et)
        contentView.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<View>(R.id.redeem).setOnClickListener {
            // An empty field shows a toast prompt and does not call onConfirm.
            if (editText?.text.isNullOrEmpty()) {
                ToastUtils.showToast("请输入兑换码")
            } else {
                onConfirm(editText!!.text.toString(), this)
            }
        }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(contentView)
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
    }

    var editText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    override fun show() {
        // On the first show, super.show triggers onCreate, so editText is already set when the
        // keyboard is requested.
        super.show()
        KeyboardUtil.showKeyboard(editText)
    }

}
