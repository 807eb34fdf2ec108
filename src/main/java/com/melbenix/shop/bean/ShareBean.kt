package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 分享
 */
class ShareBean(
    var url: String? = null
) : Base()
