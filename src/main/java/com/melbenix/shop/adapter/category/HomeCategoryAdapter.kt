/*
 * Binds home category tiles with a name and icon, and sends a tap through the item's jump link or
 * to a category search.
 */
package com.melbenix.shop.adapter.category

import android.widget.ImageView
import app.prefs.JumpProtocolHelper
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.HomeCategoryBean
import com.melbenix.shop.ui.activity.search.SearchResultActivity

class HomeCategoryAdapter : BaseRecyclerAdapter<HomeCategoryBean>(R.layout.item_home_category) {

    override fun convert(helper: BaseViewHolder, item: HomeCategoryBean) {
        val ivIcon = helper.setText(R.id.tv_name, item.name)
                .getView<ImageView>(R.id.iv_icon)
        // The layout may lack the icon view, and then the image load is skipped.
        if (ivIcon != null) {
            ImageRequests.with(ivIcon)
                    .load(item.img)
                    .into(ivIcon)
        }
        helper.itemView.setOnClickListener {
            // The search by name and id runs only when jump returns false for gotoUrl.
            if (!JumpProtocolHelper.jump(mContext, item.gotoUrl)) {
                SearchResultActivity.start(mContext, item.name, item.id)
            }
        }
    }
}
