/*
 * Binds each boutique goods row on the home screen. It shows the name, the retail price formatted
 * by FormatUtils.formatPrice and the picture loaded from item.image. The whole row is made a
 * button that opens the goods detail screen for item.id.
 */
package com.melbenix.shop.adapter.goods

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.HomeBoutiqueGoodBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import app.image.glide.ImageRequests
import app.prefs.FormatUtils

class HomeBoutiqueGoodAdapter : BaseRecyclerAdapter<HomeBoutiqueGoodBean>(R.layout.item_home_boutique_goods) {

    override fun convert(helper: BaseViewHolder, item: HomeBoutiqueGoodBean) {
        helper.setText(R.id.tv_goods_name, item.name)
                .setText(R.id.tv_price, FormatUtils.formatPrice(item.retailPrice))
                .getView<ImageView>(R.id.iv_goods_picture)
                ?.apply {
                    ImageRequests.with(this)
                            .load(item.image)
                            .into(this)
                }
        // The listener is set again on every bind, so a recycled row opens the item it now shows
        // and not the one it showed before.
        helper.itemView.setOnClickListener {
            GoodsDetailActivity.start(mContext, item.id)
        }
    }
}
