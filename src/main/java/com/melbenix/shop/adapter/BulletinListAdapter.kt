/*
 * Binds bulletin entries to rows with title, read count, formatted creation date and an optional
 * picture.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.ImageView
import app.image.glide.ImageRequests
import app.prefs.FormatUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.BulletinBean

class BulletinListAdapter
    : BaseRecyclerAdapter<BulletinBean>(R.layout.item_bulletin_list) {

    override fun convert(helper: BaseViewHolder, item: BulletinBean) {

        helper.setText(R.id.tv_title, item.title)
                .setText(R.id.tv_read_count, item.hits)
                .setText(R.id.tv_date, FormatUtils.convertDateFormat(item.createDate))
                .getView<ImageView>(R.id.iv_pic).apply {
                    // Visibility is set in both branches because a recycled row may still carry
                    // the previous bulletin's state; a null or empty image hides the picture
                    // instead of loading it.
                    if (item.image.isNullOrEmpty()) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        ImageRequests.with(this).load(item.image).into(this)
                    }
                }
    }
}
