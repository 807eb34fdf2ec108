/*
 * Shows coupons in a bottom sheet and reports the user's choice through doOnReceiveCoupon. A list
 * assigned to datas goes into a CouponPickerAdapter, which then expands all groups, and show
 * repeats this so each opening reflects the current list. The view is built once in onCreate. The
 * get button on any coupon reports that coupon, and in MODE_PICK a row tap toggles its check and
 * reports the coupon or null. check lets a caller preselect coupons by id.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.toast.ScreenUtil
import com.melbenix.shop.R
import com.melbenix.shop.adapter.CouponPickerAdapter
import com.melbenix.shop.adapter.CouponPickerAdapter.Mode
import com.melbenix.shop.base.Base
import com.melbenix.shop.bean.CouponBean

class CouponBottomSheetDialog(
        context: Context,
        var mode: Mode = Mode.MODE_GET,
        //选择模式下取消选中时回传null
        var doOnReceiveCoupon: (dialog: CouponBottomSheetDialog, coupon: CouponBean?) -> Unit
) : AppCompatDialog(context, R.style.NoteBottomSheetDialog) {

    /**
     * The setter feeds the adapter at once, so the list can be assigned before or after the dialog
     * is created; the initial null skips the setter.
     */
    var datas: List<Base>? = null
        set(value) {
            field = value
            adapter.setNewData(value)
            adapter.expandAll()
        }

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_coupon_bottom_sheet, null, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            animation = null
            itemAnimator = null
            adapter = this@CouponBottomSheetDialog.adapter
        }
        adapter.doOnChildItemClick { _, item, v, _ ->
            when (v.id) {
                R.id.tv_get -> if (item is  CouponBean) {
                    doOnReceiveCoupon(this,item)
                }
            }
        }
        // Row taps only select in MODE_PICK, and mode is read here when onCreate runs, while the
        // adapter received mode at construction.
        if (mode==Mode.MODE_PICK){
            adapter.doOnItemClick { _, item, _, pos ->
                if (item is CouponBean) {
                    adapter.check(pos)
                    // checked is read after adapter.check, so the callback gets the coupon when
                    // the tap leaves it checked and null when the tap leaves it unchecked.
                    doOnReceiveCoupon(this,if (item.checked) item else null)
                }
            }
        }
        adapter.setNewData(datas)
        adapter.expandAll()
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dismiss() }
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(view)



        // 设置宽度为屏宽, 靠近屏幕底部。
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Sheet height is 60% of screen height, e.g. a 2000 px screen gives 1200 px.
        window?.attributes?.height = (ScreenUtil.getScreenHeight(context) * 0.6).toInt()
    }

    val adapter = CouponPickerAdapter(mode)

    fun check(coupon: CouponBean?){
        if (null==coupon){
            return
        }
        datas?.forEachIndexed { index, base ->

            if (base is CouponBean) {
                // Only unchecked matches are checked, so passing an already selected coupon does
                // not toggle it off, and every unchecked entry with that id gets checked.
                if (base.id==coupon.id && !base.checked){
                    adapter.check(index)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    /**
     * Pushing datas again here means data changed in place since the last opening is shown fresh.
     */
    override fun show() {
        adapter.setNewData(datas)
        adapter.expandAll()
        super.show()
    }
}
