package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 关于我们条目
 */
class AboutItemBean(
    var name: String = "",
    var url: String? = null
) : Base()
