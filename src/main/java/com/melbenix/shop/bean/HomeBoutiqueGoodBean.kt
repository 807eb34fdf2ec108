package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 首页精品
 */
class HomeBoutiqueGoodBean(
    var id: String? = null,
    var name: String? = null,
    var retailPrice: String? = null,
    var image: String? = null
) : Base()
