/*
 * Shows a title and text in a full-width sheet at the bottom of the screen, which closes by its
 * close icon, the back key or a tap outside. The view and window settings are applied once in
 * onCreate, so title and content stay as given when the dialog was built.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.melbenix.shop.R

class NoteBottomSheetDialog(
        context: Context,
        private val title: CharSequence?,
        private val content: CharSequence
) : AppCompatDialog(context, R.style.NoteBottomSheetDialog) {

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_note_bottom_sheet, null, false)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = title
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        tvContent.text = content
        // Lets ClickableSpan links inside content respond to taps, and the transparent highlight
        // hides the tap highlight.
        tvContent.movementMethod = LinkMovementMethod.getInstance();
        tvContent.highlightColor = Color.TRANSPARENT;
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dismiss() }
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        setContentView(view)
        // 设置宽度为屏宽, 靠近屏幕底部。
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Height is left to the layout, unlike the coupon and parameter sheets.
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }


}
