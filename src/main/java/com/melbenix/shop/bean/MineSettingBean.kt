package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 个人中心菜单
 */
class MineSettingBean(
    var iconRes: Int = 0,
    var left: String = "",
    var right: CharSequence? = null
) : Base()
