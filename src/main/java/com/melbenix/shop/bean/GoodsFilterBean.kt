/*
 * A filter option with a name, a key and a selected flag.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 筛选项
 */
class GoodsFilterBean(
    var name: String? = null,
    var key: String? = null
) : Base() {
    var selected = false
}
