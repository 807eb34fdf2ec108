package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 分类
 */
open class BaseCategoryBean(
    var id: String? = null,
    var name: String? = null,
    var img: String? = null
) : Base()
