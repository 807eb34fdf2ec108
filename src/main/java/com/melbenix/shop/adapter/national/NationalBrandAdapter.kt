/*
 * Binds a brand row with its name and country and loads the square image, brand logo and country
 * flag into their image views. Tapping the row opens NationalBrandActivity for item.id.
 */
package com.melbenix.shop.adapter.national

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.NationBrandBean
import com.melbenix.shop.ui.activity.national.NationalBrandActivity
import app.image.glide.ImageRequests

class NationalBrandAdapter : BaseRecyclerAdapter<NationBrandBean>(R.layout.item_national_brand) {
    override fun convert(helper: BaseViewHolder, item: NationBrandBean) {
        helper.setText(R.id.tv_little_product_name, item.brandName)
                .setText(R.id.tv_country, item.countryName)
                .itemView
                .setOnClickListener { NationalBrandActivity.start(mContext, item.id) }
        // Each image load is skipped when the layout has no view with that id, because getView
        // then returns null.
        helper.getView<ImageView>(R.id.iv_brand_group)?.apply {
            ImageRequests.with(this).load(item.imgSquare).into(this)
        }
        helper.getView<ImageView>(R.id.iv_brand)?.apply {
            ImageRequests.with(this).load(item.logo).into(this)
        }
        helper.getView<ImageView>(R.id.iv_icon)?.apply {
            ImageRequests.with(this).load(item.countryLogo).into(this)
        }

    }
}
