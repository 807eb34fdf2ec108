package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 抢购场次
 */
class RushDetailBean(
    var id: String? = null,
    var products: List<RushGoodsBean>? = null,
    var endCountdownMillisecond: Long? = null,
    var startCountdownMillisecond: Long? = null
) : Base()
