/*
 * Binds flash-sale goods rows whose look depends on whether the sale is running. A running list
 * shows the remaining count, a progress bar and a buy or sold-out label. An upcoming list shows
 * the limited amount and a reminder label. Clicks on the action, icon and title are only
 * registered here, for a child-click listener set on the adapter.
 */
package com.melbenix.shop.adapter

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import app.prefs.formatPrice
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.RushGoodsBean

/**
 * 抢购商品列表适配器
 *
 */
class RushListAdapter(private val isInProgress: Boolean) : BaseRecyclerAdapter<RushGoodsBean>(R.layout.item_rush) {

    override fun convert(helper: BaseViewHolder, item: RushGoodsBean) {
        // The action stays enabled unless the sale is running and the item is sold out, while the
        // remaining-count text is disabled once sold out. Progress is leftAmount over rushAmount,
        // with a null rushAmount read as 1. The original price is drawn with a strike-through.
        helper
                .setText(R.id.tv_title, item.name)
                .setText(R.id.tv_rush_price, item.rushPrice)
                .setText(R.id.tv_original_price, formatPrice(item.retailPrice))
                .setText(R.id.tv_left_over, "仅剩${item.leftAmount()}件")
                .setText(R.id.tv_rush_amount, "限量${item.rushAmount}件")
                .setText(R.id.tv_action, getActionText(item))
                .setEnabled(R.id.tv_left_over, isInProgress && !item.isSaleOut)
                .setEnabled(R.id.tv_action, isInProgress && !item.isSaleOut || !isInProgress)
                .setGone(R.id.tv_left_over, isInProgress)
                .setGone(R.id.tv_rush_amount, !isInProgress)
                .setGone(R.id.progress_bar, isInProgress)
                .setProgress(R.id.progress_bar, item.leftAmount(), item.rushAmount ?: 1)
                .addOnClickListener(R.id.tv_action)
                .addOnClickListener(R.id.iv_icon)
                .addOnClickListener(R.id.tv_title)
                .getView<TextView>(R.id.tv_original_price)
                .paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        val iconIv = helper.getView<ImageView>(R.id.iv_icon)
        iconIv?.let {
            ImageRequests.with(it)
                    .load(item.image)
                    .into(it)
        }
    }

    /**
     * Running and sold out gives 抢光了, running with stock gives 马上抢, and any list that is not yet
     * running gives 开抢提醒.
     */
    private fun getActionText(item: RushGoodsBean): String = when {
        isInProgress -> {
            if (item.isSaleOut)
                "抢光了" else "马上抢"
        }
        else -> "开抢提醒"
    }
}
