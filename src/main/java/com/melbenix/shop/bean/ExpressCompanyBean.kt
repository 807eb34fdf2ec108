/*
 * A courier company with its name, its code and a checked flag.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 快递公司
 */
class ExpressCompanyBean(
    var id: String? = null,
    var courierName: String? = null,
    var courierCode: String? = null
) : Base() {
    var checked = false
}
