package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 团员
 */
class GroupMemberBean(
    var isCaptain: Boolean = false,
    var memberId: String? = null,
    var memberAvatar: String? = null
) : Base()
