/*
 * Binds group-shopping product rows. Each row shows the name, the group price, the struck-through
 * formatted retail price, the group size and a join button whose label and enabled state follow
 * isSoldOut. showAction decides whether that button appears at all, and the newcomer badge appears
 * only for newcomer items. Tapping the row opens goods detail by productId, falling back to id.
 */
package com.melbenix.shop.adapter.group

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GroupShoppingListBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import app.image.glide.ImageRequests
import app.prefs.FormatUtils

class GroupShoppingListAdapter(private val showAction: Boolean = true) : BaseRecyclerAdapter<GroupShoppingListBean>(R.layout.item_group_shopping_list) {

    override fun convert(helper: BaseViewHolder, item: GroupShoppingListBean) {
        helper.getView<TextView>(R.id.tv_original_money).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        // A null groupLimit shows as 0 in the group-size text. setGone shows the view when its
        // flag is true and removes it as gone otherwise, so showAction = false takes the join
        // button out of the layout.
        helper.setText(R.id.tv_goods_name, item.name)
                .setText(R.id.tv_price, item.groupPrice)
                .setText(R.id.tv_original_money, FormatUtils.formatPrice(item.retailPrice))
                .setText(R.id.tv_scale, "${item.groupLimit ?: 0}人团")
                .setText(R.id.tv_get_group, if (item.isSoldOut) "已售罄" else "去拼团")
                .setEnabled(R.id.tv_get_group, !item.isSoldOut)
                .setGone(R.id.tv_get_group, showAction)
                .setGone(R.id.iv_newcomer, item.isNewcomer)
                .itemView.setOnClickListener {
            // productId is used when it is set, and id only when productId is null.
            GoodsDetailActivity.start(mContext, item.productId ?: item.id)
        }

        // The picture is loaded from item.image on every bind, after the click listener is in
        // place.
        helper.getView<ImageView>(R.id.iv_goods_picture)
                .apply {
                    ImageRequests.with(this)
                            .load(item.image)
                            .into(this)
                }
    }
}
