/*
 * Bottom dialog that lists every refund reason from EnumRefundReason and reports the one the user
 * taps. The list is built in onCreate. When initSelectedPosition is not -1, that row starts out
 * marked. A tap marks the tapped row, passes its RefundReasonBean to onReasonSelectedListener and
 * then closes the dialog.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.toast.ScreenUtil
import com.melbenix.shop.R
import com.melbenix.shop.adapter.refund.RefundReasonAdapter
import com.melbenix.shop.bean.EnumRefundReason
import com.melbenix.shop.bean.RefundReasonBean

class RefundReasonBottomSheetDialog(
    context: Context,
    val initSelectedPosition: Int = -1,
    val onReasonSelectedListener: (RefundReasonBean) -> Unit
) :
    AppCompatDialog(context, R.style.NoteBottomSheetDialog) {
    private fun init(context: Context) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_refund_reason_bottom_sheet, null, false)
        val rv = contentView.findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(context)
        // Both animations are turned off so that marking a row redraws it without an item
        // animation.
        rv.setAnimation(null)
        rv.itemAnimator = null
        val adapter = RefundReasonAdapter()
        rv.adapter = adapter
        adapter.setNewData(EnumRefundReason.listAllReason())
        // -1, the default, leaves no row marked.
        if (initSelectedPosition != -1 ) {
            adapter.check(initSelectedPosition)
        }
        adapter.doOnItemClick { _, item, _, position ->
            adapter.check(position)
            onReasonSelectedListener(item)
            // The dialog is dismissed after the listener, so the callback runs while the dialog is
            // still showing.
            dismiss()
        }
        contentView.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(contentView)
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        // Height is 60% of the screen height; for example, a 1000 px screen gives 600.
        window?.attributes?.height = (ScreenUtil.getScreenHeight(context) * 0.6).toInt()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }
}
