package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 消息
 */
class MessageBean(
    var notificationType: Int? = null,
    var notificationAbstract: String? = null,
    var notificationContent: String? = null,
    var createdTime: String? = null,
    var url: String? = null,
    var img: String? = null
) : Base()
