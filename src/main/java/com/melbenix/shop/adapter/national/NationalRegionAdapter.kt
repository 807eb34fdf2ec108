/*
 * Binds a country-region row with its name, label text and image. Tapping the row opens
 * NationalHomeActivity for that region's id.
 */
package com.melbenix.shop.adapter.national

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.NationRegionBean
import com.melbenix.shop.ui.activity.national.NationalHomeActivity
import app.image.glide.ImageRequests

class NationalRegionAdapter : BaseRecyclerAdapter<NationRegionBean>(R.layout.item_national_region) {
    override fun convert(helper: BaseViewHolder, item: NationRegionBean) {
        helper.setText(R.id.tv_little_product_name, item.countryName)
                .setText(R.id.tv_desc, item.labelFullString)
                .itemView
                .setOnClickListener {
                    NationalHomeActivity.start(mContext, item.id)
                }

        // The image is loaded only if iv_brand_group exists in the layout, because getView returns
        // null otherwise.
        helper.getView<ImageView>(R.id.iv_brand_group)?.apply {
            ImageRequests.with(this).load(item.img).into(this)
        }
    }
}
