/*
 * Lists the open groups on the goods detail screen, each with the leader's avatar and name, how
 * many members are still missing, and a live countdown. The LifecycleOwner is passed to
 * BaseCountDownRecyclerAdapter, whose CountDownViewHolder runs the timer. When the timer ends, the
 * row removes itself. Clicks on the join button go to the adapter's child-click listener.
 */
package com.melbenix.shop.adapter.group

import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseCountDownRecyclerAdapter
import com.melbenix.shop.base.CountDownViewHolder
import com.melbenix.shop.bean.GoodsGroupBean
import app.image.glide.ImageRequests

class GoodsDetailGroupAdapter(owner: LifecycleOwner)
    : BaseCountDownRecyclerAdapter<GoodsGroupBean>(owner, R.layout.item_goods_detail_group) {

    override fun convert(helper: CountDownViewHolder, item: GoodsGroupBean) {

        helper.getView<ImageView>(R.id.iv_avatar)
                ?.apply {
                    ImageRequests.with(this)
                            .load(item.headAvatar)
                            .into(this)
                }

        // Counts down from countdownMillisecond, and each value that onChange reports is written
        // back into item.finishCountdown.
        helper.setCountDown(R.id.tv_countdown, item.countdownMillisecond,
                onFinish = {
            try {
                // layoutPosition is read when the timer ends, not at bind time, so it reflects
                // where the row sits after earlier removals. The catch stops a failing remove,
                // such as one with position -1 for a detached row, from escaping the callback.
                remove(helper.layoutPosition)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
                , onChange = {
            item.finishCountdown = it
        })
                .setText(R.id.tv_group_name, item.headName)
                .setText(R.id.tv_scale, "差${item.groupRemain}人，剩余")
                .addOnClickListener(R.id.tv_join)
    }
}
