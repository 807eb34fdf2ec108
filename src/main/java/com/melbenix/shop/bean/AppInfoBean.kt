package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 安卓版本信息
 */
class AppInfoBean(
    var appUrl: String? = null,
    var version: Int = 0,
    var isForce: Boolean = false,
    var updateDesc: String? = null
) : Base()
