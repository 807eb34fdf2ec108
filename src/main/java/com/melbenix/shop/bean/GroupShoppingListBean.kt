package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 拼团商品
 */
class GroupShoppingListBean(
    var id: String? = null,
    var productId: String? = null,
    var name: String? = null,
    var image: String? = null,
    var groupPrice: String? = null,
    var retailPrice: String? = null,
    var groupLimit: Int? = null,
    var isSoldOut: Boolean = false,
    var isNewcomer: Boolean = false
) : Base()
