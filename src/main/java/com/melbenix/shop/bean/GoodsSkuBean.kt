/*
 * One spec of a goods item: its retail, group, rush and original prices, its stock, whether it is
 * the default or sold out, and a checked flag.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 商品规格
 */
class GoodsSkuBean(
    var id: String? = null,
    var spec: String? = null,
    var specCode: String? = null,
    var retailPrice: String? = null,
    var groupPrice: String? = null,
    var rushPrice: String? = null,
    var origPrice: String? = null,
    var stock: Int? = null,
    var rushAmount: Int? = null,
    var image: String? = null,
    var isDefaultSku: Boolean = false,
    var isSoldOut: Boolean = false
) : Base() {
    var checked = false
}
