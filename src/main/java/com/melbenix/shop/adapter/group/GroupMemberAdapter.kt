/*
 * Binds one seat of a group to its avatar view. A filled seat loads the member's avatar with the
 * default avatar as placeholder and error image, and draws a 0.5 border. A seat with neither
 * memberId nor memberAvatar shows the fixed empty-seat image with no border.
 */
package com.melbenix.shop.adapter.group

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GroupMemberBean
import com.melbenix.shop.view.RatioImageView
import app.image.glide.ImageRequests

class GroupMemberAdapter : BaseRecyclerAdapter<GroupMemberBean>(R.layout.item_group_member) {

    override fun convert(helper: BaseViewHolder, item: GroupMemberBean) {
        // setVisible hides the captain badge as invisible rather than gone, so every seat keeps
        // the same layout space.
        helper.setVisible(R.id.tv_captain, item.isCaptain)
        val avatar = helper.getView<RatioImageView>(R.id.iv_avatar)
        if (item.memberId == null && item.memberAvatar == null) {
            // empty seat: show the placeholder image without a border
            avatar.setBorderWidth(0f)
            avatar.setImageResource(R.mipmap.ic_group_member_none)
        } else {
            ImageRequests.with(avatar)
                    .load(item.memberAvatar)
                    .placeholder(R.mipmap.def_avatar)
                    .error(R.mipmap.def_avatar)
                    .into(avatar)
            // The border width is set in both branches because a recycled view may come from the
            // other kind of seat.
            avatar.setBorderWidth(0.5f)
        }

    }
}
