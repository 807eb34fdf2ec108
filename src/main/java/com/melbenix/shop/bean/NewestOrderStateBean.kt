package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 最新订单状态
 */
class NewestOrderStateBean(
    var id: String? = null,
    var productImage: String? = null,
    var stateDesc: String? = null,
    var logisticsState: String? = null,
    var modifiedTime: String? = null
) : Base()
