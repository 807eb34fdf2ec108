package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 消息中心会话
 */
class MessageCenterBean(
    var notificationType: Int? = null,
    var title: String? = null,
    var latestContent: String? = null,
    var latestTime: String? = null,
    var unreadCount: Int? = null
) : Base()
