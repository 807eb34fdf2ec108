package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 分享信息
 */
class ShareInfo(
    var url: String? = null,
    var title: String? = null,
    var desc: String? = null,
    var img: String? = null
) : Base()
