package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 首页拼团
 */
class HomeGroupGoodBean(
    var productId: String? = null,
    var productName: String? = null,
    var productImage: String? = null,
    var groupLimit: Int? = null,
    var groupPrice: String? = null,
    var retailPrice: String? = null
) : Base()
