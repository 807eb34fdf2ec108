/*
 * Binds each group-buy row of the user's list by setting its texts and showing or hiding the
 * countdown, invite and detail views according to item.isInProcessing. Taps on the detail text,
 * product name, cover image and whole row all open GroupDetailActivity for item.id. For in-process
 * items it starts a countdown on tv_countdown that writes each tick value back into the item. When
 * that countdown finishes, it reports the adapter, the item and the row's current position to the
 * optional onCountDownEnd callback.
 */
package com.melbenix.shop.adapter.group

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseCountDownRecyclerAdapter
import com.melbenix.shop.base.CountDownViewHolder
import com.melbenix.shop.bean.MyGroupListBean
import com.melbenix.shop.ui.activity.group.GroupDetailActivity
import app.prefs.setSelected
import ui.listener.group.GroupClickListener
import app.toast.LogUtils
import app.image.glide.ImageRequests

/**
 * onCountDownEnd may be null, in which case a finished countdown triggers nothing beyond the view
 * holder's own handling.
 */
class MyGroupListAdapter(owner: LifecycleOwner, private val onCountDownEnd: ((MyGroupListAdapter, MyGroupListBean, Int) -> Unit)?) : BaseCountDownRecyclerAdapter<MyGroupListBean>(owner, R.layout.item_my_group_list) {
    override fun convert(helper: CountDownViewHolder, item: MyGroupListBean) {
        helper.setText(R.id.tv_status, item.statusString)
                .setText(R.id.tv_little_product_name, item.productName)
                .setText(R.id.tv_total_count, item.groupPrice)
                .setGone(R.id.group_countdown, item.isInProcessing)
                .setGone(R.id.tv_invite, item.isInProcessing)
                .setGone(R.id.tv_detail, !item.isInProcessing)
                .setSelected(R.id.tv_status, item.isInProcessing)
                .addOnClickListener(R.id.tv_invite)

        // One handler is shared by four click targets, so changing the destination here changes it
        // for every one of them.
        val clickHandler = fun(view: View) {
            GroupDetailActivity.start(mContext, item.id)
        }
        helper.getView<View>(R.id.tv_detail).setOnClickListener(GroupClickListener(clickHandler))
        helper.getView<View>(R.id.tv_little_product_name).setOnClickListener(GroupClickListener(clickHandler))
        helper.itemView.setOnClickListener(GroupClickListener(clickHandler))

        // Only in-process items get a countdown; other rows show tv_detail instead of the
        // countdown and invite views.
        if (item.isInProcessing) {
            // 倒计时结束时回调
            val countDownFinish = fun() {
                // layoutPosition is read when the countdown ends, not at bind time, so the
                // callback gets the row's position at that moment.
                onCountDownEnd?.invoke(this, item, helper.layoutPosition)
            }
            // Each value the holder passes to onChange is stored on the item, so the bean keeps
            // the latest tick after its view is recycled.
            val setFinishCountdown = fun(it: Long) {
                LogUtils.e(it.toString())
                item.finishCountdown = it
            }
            // The countdown starts from item.countdownMillisecond on every bind, not from the
            // stored finishCountdown.
            helper.setCountDown(R.id.tv_countdown, item.countdownMillisecond, onFinish = countDownFinish, onChange = setFinishCountdown)
        }

        val ivCover = helper.getView<ImageView>(R.id.iv_cover)
        ivCover.setOnClickListener(GroupClickListener(clickHandler))

        ImageRequests.with(ivCover).load(item.productImage).into(ivCover)
    }


}
