/*
 * Shows a list of goods promotions in a dialog pinned to the bottom of the screen. The content
 * view, its RecyclerView and its adapter are built in onCreate, so nothing is inflated until the
 * dialog is first created. The list is filled once from the constructor's datas. The close button,
 * the back press and a touch outside all dismiss it.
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsPromotionAdapter
import com.melbenix.shop.bean.GoodsPromotionBean

class PromotionBottomSheetDialog(context: Context, val datas: List<GoodsPromotionBean>?) :
    AppCompatDialog(context, R.style.NoteBottomSheetDialog) {
    private fun init(context: Context) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_promotion_bottom_sheet, null, false)
        val rv = contentView.findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(context)
        val adapter: BaseQuickAdapter<GoodsPromotionBean, BaseViewHolder> = GoodsPromotionAdapter()
        rv.adapter = adapter
        adapter.setNewData(datas)
        contentView.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(contentView)
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        // Height is 60% of the screen height, truncated by toInt; for a 2340 px screen that gives
        // 1404.
        window?.attributes?.height = (ScreenUtil.getScreenHeight(context) * 0.6).toInt()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init runs after the base onCreate, on the dialog's first creation.
        init(context)
    }
}
