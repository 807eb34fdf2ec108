/*
 * Lists the message categories, one row each with an icon picked by notificationType, the title,
 * the newest message's content and time, and an unread badge. Tapping a row opens
 * MessageListActivity for that category's title and type.
 */
package com.melbenix.shop.adapter.message

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.EnumMessageType
import com.melbenix.shop.bean.MessageCenterBean
import com.melbenix.shop.ui.activity.message.MessageListActivity

/**
 * One row per message type, with its newest message; a tap opens that type's message list.
 */
class MessageCenterListAdapter : BaseRecyclerAdapter<MessageCenterBean>(R.layout.item_message_center_list) {

    override fun convert(helper: BaseViewHolder, item: MessageCenterBean) {
        // A null unreadCount counts as zero.
        val unread = item.unreadCount ?: 0
        helper.getView<ImageView>(R.id.iv_icon).setImageResource(EnumMessageType.getIconRes(item.notificationType))
        // setGone shows the badge only when its flag is true, so a count of 0 hides it and 3 shows
        // "3".
        helper.setText(R.id.tv_title, item.title)
                .setText(R.id.tv_content, item.latestContent)
                .setText(R.id.tv_time, item.latestTime)
                .setText(R.id.tv_unread, unread.toString())
                .setGone(R.id.tv_unread, unread > 0)
                .itemView
                .setOnClickListener {
                    // The listener is set again on every bind, so a recycled row opens the item it
                    // now shows.
                    MessageListActivity.start(mContext, item.title, item.notificationType)
                }
    }
}
