/*
 * Binds each national brand to a row with name, abstract, logo and content image. Tapping the row
 * opens that brand's page by its id.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.ImageView
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.NationBrandBean
import com.melbenix.shop.ui.activity.national.NationalBrandActivity

class BrandListAdapter : BaseRecyclerAdapter<NationBrandBean>(R.layout.item_brand_list) {

    override fun convert(helper: BaseViewHolder, item: NationBrandBean) {

        helper.setText(R.id.tv_name, item.brandName)
                .setText(R.id.tv_desc, item.abstractDesc)
                .itemView.setOnClickListener { NationalBrandActivity.start(mContext, item.id) }

        ImageRequests.with(helper.getView<View>(R.id.iv_icon)).load(item.logo).into(helper.getView<ImageView>(R.id.iv_icon))
        ImageRequests.with(helper.getView<View>(R.id.iv_content)).load(item.img).into(helper.getView<ImageView>(R.id.iv_content))
    }
}
