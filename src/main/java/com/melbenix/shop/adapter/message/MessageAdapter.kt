/*
 * Lists notifications, choosing one layout per notificationType and mapping a null item to a
 * divider layout. Every non-divider row gets title, content and a formatted time, and tapping it
 * passes item.url to JumpProtocolHelper. The image view is filled only where the chosen layout has
 * one and the item has an image.
 */
package com.melbenix.shop.adapter.message

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.EnumMessageType
import com.melbenix.shop.bean.MessageBean
import app.prefs.JumpProtocolHelper
import app.prefs.FormatUtils
import app.image.glide.ImageRequests

class MessageAdapter : BaseRecyclerAdapter<MessageBean>(null) {

    companion object {
        /**
         * View type key for the divider layout, also used for null items, which have no
         * notificationType.
         */
        const val ITEM_NONE = -1
    }

    init {
        // 按通知类型区分布局
        setMultiTypeDelegate { it?.notificationType ?: ITEM_NONE }
                .registerItemType(EnumMessageType.NT_ACTIVITY, R.layout.item_message_promotions)
                .registerItemType(EnumMessageType.NT_LOGISTICS, R.layout.item_message_express)
                .registerItemType(EnumMessageType.NT_SYSTEM, R.layout.item_message_system)
                .registerItemType(ITEM_NONE, R.layout.view_dividing_line)
    }

    override fun convert(helper: BaseViewHolder, item: MessageBean) {
        // Divider rows have none of the text views bound below, so binding stops here for them.
        if (getItemViewType(helper.layoutPosition) == ITEM_NONE) return
        helper.setText(R.id.tv_title, item.notificationAbstract)
                .setText(R.id.tv_content, item.notificationContent)
                .setText(R.id.tv_time, FormatUtils.convertDateFormat(item.createdTime, "yyyy.MM.dd HH:mm"))
                .itemView
                .setOnClickListener {
                    JumpProtocolHelper.jump(mContext, item.url)
                }
        // getView can return null because not every registered layout contains iv_content.
        val iv = helper.getView<ImageView>(R.id.iv_content)
        if (iv != null) {
            // A null or empty image URL hides the view, so a recycled row does not keep a previous
            // item's picture visible.
            if (item.img.isNullOrEmpty()) {
                iv.visibility = View.GONE
            } else {
                iv.visibility = View.VISIBLE
                ImageRequests.with(iv).load(item.img).into(iv)
            }
        }
    }
}
