/*
 * Loads each image URL straight into the row's root view, so the item layout's root must be an
 * ImageView or the casts throw.
 */
package com.melbenix.shop.adapter

import android.widget.ImageView
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter

class AppraisalPicAdapter(list: List<String>?)
    : BaseRecyclerAdapter<String>(R.layout.item_appraisal_pic, list) {

    override fun convert(helper: BaseViewHolder, item: String) {
        ImageRequests.with(helper.itemView as ImageView).load(item).into(helper.itemView as ImageView)
    }
}
