/*
 * Lists the goods parameters in item_goods_parameter, each row pairing a parameter's name with its
 * value.
 */
package com.melbenix.shop.adapter.goods

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GoodsParameterBean

/**
 * 商品参数: one name/value row per parameter.
 */
class GoodsParameterAdapter : BaseRecyclerAdapter<GoodsParameterBean>(R.layout.item_goods_parameter) {

    override fun convert(helper: BaseViewHolder, item: GoodsParameterBean) {
        helper.setText(R.id.tv_name, item.name)
                .setText(R.id.tv_value, item.value)
    }
}
