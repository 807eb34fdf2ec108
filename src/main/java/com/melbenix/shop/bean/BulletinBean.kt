package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 公告
 */
class BulletinBean(
    var id: String? = null,
    var title: String? = null,
    var hits: String? = null,
    var createDate: String? = null,
    var image: String? = null,
    var content: String? = null,
    var shareInfo: ShareInfo? = null
) : Base()
