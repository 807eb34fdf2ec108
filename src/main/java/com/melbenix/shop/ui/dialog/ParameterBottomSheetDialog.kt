/*
 * Lists goods parameters in a bottom sheet. The list is fixed at construction and handed once to a
 * GoodsParameterAdapter when onCreate builds the view, so showing a different list needs a new
 * dialog. The sheet spans the screen width, sits at the bottom and closes by its close icon, the
 * back key or an outside tap.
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
import com.melbenix.shop.adapter.goods.GoodsParameterAdapter
import com.melbenix.shop.bean.GoodsParameterBean

class ParameterBottomSheetDialog(
        context: Context,
        private val datas: List<GoodsParameterBean>?
) : AppCompatDialog(context, R.style.NoteBottomSheetDialog) {

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_parameter_bottom_sheet, null, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val goodsParameterAdapter = GoodsParameterAdapter()
        recyclerView.adapter=goodsParameterAdapter
        // datas may be null and is passed to setNewData as it is.
        goodsParameterAdapter.setNewData(datas)
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dismiss() }
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        setContentView(view)
        // 设置宽度为屏宽, 靠近屏幕底部。
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Height is 75% of screen height, e.g. a 2000 px screen gives 1500 px.
        window?.attributes?.height = (ScreenUtil.getScreenHeight(context) * 0.75).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }


}
