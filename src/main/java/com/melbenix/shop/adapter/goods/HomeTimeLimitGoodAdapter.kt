/*
 * Binds each time-limited deal row on the home screen. The rush price is the main price and the
 * retail price is shown struck through as the original. Both go through FormatUtils.formatPrice,
 * and the picture comes from item.image. Tapping the row opens goods detail for item.id.
 */
package com.melbenix.shop.adapter.goods

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.HomeTimeLimitGoodBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import app.image.glide.ImageRequests
import app.prefs.FormatUtils

class HomeTimeLimitGoodAdapter : BaseRecyclerAdapter<HomeTimeLimitGoodBean>(R.layout.item_home_time_limit_goods) {

    override fun convert(helper: BaseViewHolder, item: HomeTimeLimitGoodBean) {
        // The strike-through marks the retail price as the price before the deal, and this
        // assignment replaces any other paint flags on the view.
        helper.getView<TextView>(R.id.tv_original_money).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        helper.setText(R.id.tv_goods_name, item.name)
                .setText(R.id.tv_price, FormatUtils.formatPrice(item.rushPrice))
                .setText(R.id.tv_original_money, FormatUtils.formatPrice(item.retailPrice))
                .getView<ImageView>(R.id.iv_goods_picture)
                ?.apply {
                    ImageRequests.with(this)
                            .load(item.image)
                            .into(this)
                }

        helper.itemView.setOnClickListener {
            GoodsDetailActivity.start(mContext, item.id)
        }
    }
}
