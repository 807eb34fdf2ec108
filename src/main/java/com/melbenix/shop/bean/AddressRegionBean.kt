/*
 * A province, city or district entry with a selection flag.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 省市区
 */
class AddressRegionBean(
    var id: String? = null,
    var name: String? = null
) : Base() {
    var checked = false
}
