package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 广告
 */
class AdBean(
    var image: String? = null,
    var url: String? = null
) : Base()
