package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 首页限时抢购
 */
class HomeTimeLimitGoodBean(
    var id: String? = null,
    var name: String? = null,
    var rushPrice: String? = null,
    var retailPrice: String? = null,
    var image: String? = null
) : Base()
