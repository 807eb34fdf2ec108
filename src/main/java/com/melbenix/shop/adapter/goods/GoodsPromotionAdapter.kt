/*
 * Lists a goods item's promotions in item_goods_promotion, one row each with its name and
 * description; the bean's url is not bound here.
 */
package com.melbenix.shop.adapter.goods

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GoodsPromotionBean

/**
 * 商品促销: one row per promotion, its name and description.
 */
class GoodsPromotionAdapter : BaseRecyclerAdapter<GoodsPromotionBean>(R.layout.item_goods_promotion) {

    override fun convert(helper: BaseViewHolder, item: GoodsPromotionBean) {
        helper.setText(R.id.tv_name, item.name)
                .setText(R.id.tv_desc, item.desc)
    }
}
