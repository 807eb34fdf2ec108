/*
 * Binds each group-buy goods row on the home screen. It shows the product name, the group size,
 * the group price and the retail price, both formatted by FormatUtils.formatPrice, with the
 * product picture. Tapping the row opens goods detail by productId, since this bean names its
 * fields with a product prefix.
 */
package com.melbenix.shop.adapter.goods

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.HomeGroupGoodBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import app.image.glide.ImageRequests
import app.prefs.FormatUtils

class HomeGroupGoodAdapter : BaseRecyclerAdapter<HomeGroupGoodBean>(R.layout.item_home_group_goods) {

    override fun convert(helper: BaseViewHolder, item: HomeGroupGoodBean) {
        // The flag is assigned, not or-ed in, so strike-through becomes the only paint flag on the
        // original-price text.
        helper.getView<TextView>(R.id.tv_original_money).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        helper.setText(R.id.tv_goods_name, item.productName)
                .setText(R.id.tv_group_people, "${item.groupLimit}人团")
                .setText(R.id.tv_price, FormatUtils.formatPrice(item.groupPrice))
                .setText(R.id.tv_original_money, FormatUtils.formatPrice(item.retailPrice))
                .getView<ImageView>(R.id.iv_goods_picture)
                ?.apply {
                    ImageRequests.with(this)
                            .load(item.productImage)
                            .into(this)
                }

        helper.itemView.setOnClickListener {
            GoodsDetailActivity.start(mContext, item.productId)
        }
    }
}
