package com.melbenix.shop.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.MineSettingBean

/**
 * Rows of the mine page: icon, label on the left, and an optional value on the right.
 */
class MineSettingAdapter : BaseRecyclerAdapter<MineSettingBean>(R.layout.item_mine_setting) {

    override fun convert(helper: BaseViewHolder, item: MineSettingBean) {
        helper.getView<ImageView>(R.id.iv_icon).setImageResource(item.iconRes)
        helper.setText(R.id.tv_left, item.left)
                .setText(R.id.tv_right, item.right)
    }
}
