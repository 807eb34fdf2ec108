/*
 * Binds each appraisal to a row with reviewer name, avatar, a date line, content text, a star
 * score and, when image URLs exist, a three-column picture grid. Tapping a picture opens the
 * detail screen with that picture's position, all URLs and the content.
 */
package com.melbenix.shop.adapter

import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.glide.ImageRequests
import app.prefs.FormatUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.AppraisalBean
import com.melbenix.shop.ui.activity.appraisal.AppraisalDetailActivity
import com.melbenix.shop.view.RatingBar

class AppraisalAdapter
    : BaseRecyclerAdapter<AppraisalBean>(R.layout.item_appraisal) {

    // Formats createdTime as year-month-day and appends specName after one space when it has text,
    // so a spec of "Red" yields the date, a space, then "Red".
    private fun getTimeText(bean: AppraisalBean): CharSequence? {
        return if (bean.specName.isNullOrEmpty()) {
            FormatUtils.convertDateFormat(bean.createdTime, "yyyy-MM-dd")
        } else {
            "${FormatUtils.convertDateFormat(bean.createdTime, "yyyy-MM-dd")} ${bean.specName}"
        }
    }

    override fun convert(helper: BaseViewHolder, item: AppraisalBean) {
        // Computed once so the grid's visibility flag and the grid setup below agree.
        val hasImages = !item.listImageUrls().isNullOrEmpty()
        helper.setText(R.id.tv_nickname, item.memberName)
            .setText(R.id.tv_time, getTimeText(item))
            .setText(R.id.tv_content, item.content)
            .setGone(R.id.rv_list, hasImages)
            .setGone(R.id.tv_content, !item.content.isNullOrEmpty())

        ImageRequests.with(helper.getView<ImageView>(R.id.iv_portrait)).load(item.memberAvatar).into(helper.getView<ImageView>(R.id.iv_portrait))

        // A null score shows as five stars rather than zero.
        helper.getView<RatingBar>(R.id.rating).setStarMark(item.score?.toFloat() ?: 5F)

        if (hasImages) {
            helper.getView<RecyclerView>(R.id.rv_list).apply {
                // The layout manager and adapter are rebuilt on every bind, so a recycled row
                // never keeps another appraisal's pictures.
                layoutManager = GridLayoutManager(mContext, 3)
                itemAnimator = null
                animation = null

                adapter = AppraisalPicAdapter(item.listImageUrls()).apply {
                    doOnItemClick { _, _, _, position ->
                        AppraisalDetailActivity.start(mContext, position, item.listImageUrls(), item.content)
                    }
                }
            }
        }
    }
}
