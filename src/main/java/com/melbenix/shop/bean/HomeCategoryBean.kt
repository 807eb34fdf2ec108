package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 首页分类
 */
class HomeCategoryBean(
    var id: String? = null,
    var name: String? = null,
    var img: String? = null,
    var gotoUrl: String? = null
) : Base()
