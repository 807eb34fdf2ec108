package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 个人中心
 */
class MineHomeBean(
    var nickname: String? = null,
    var username: String? = null,
    var mobile: String? = null,
    var avatar: String? = null,
    var numOfFavorites: String? = null,
    var numOfCoupons: String? = null,
    var rewardPoint: String? = null,
    var balance: String? = null,
    var newestOrderState: NewestOrderStateBean? = null,
    var favorites: List<GoodsBean>? = null
) : Base()
