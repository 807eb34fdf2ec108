/*
 * Binds a home-page brand tile whose whole item view is an ImageView, loading the brand logo and
 * opening NationalBrandActivity for item.id on tap.
 */
package com.melbenix.shop.adapter.national

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.NationBrandBean
import com.melbenix.shop.ui.activity.national.NationalBrandActivity
import app.image.glide.ImageRequests

/**
 * 首页品牌Item
 */
class NationalHomeBrandAdapter : BaseRecyclerAdapter<NationBrandBean>(R.layout.item_brand_national_home) {
    override fun convert(helper: BaseViewHolder, item: NationBrandBean) {
        helper.itemView.also {
            // The cast requires the root view of item_brand_national_home to be an ImageView; any
            // other root throws ClassCastException here.
            val iv = it as ImageView
            ImageRequests.with(iv).load(item.logo).into(iv)
            iv.setOnClickListener {
                NationalBrandActivity.start(mContext, item.id)
            }
        }
    }
}
