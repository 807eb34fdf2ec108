package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 首页
 */
class HomeDataBean(
    var categories: List<HomeCategoryBean>? = null,
    var newestAnnoucement: List<BulletinBean>? = null,
    var rushProducts: List<HomeTimeLimitGoodBean>? = null,
    var rushCountdown: Long? = null,
    var groups: List<HomeGroupGoodBean>? = null,
    var suggestions: List<HomeBoutiqueGoodBean>? = null,
    var favorites: List<GoodsBean>? = null
) : Base()
