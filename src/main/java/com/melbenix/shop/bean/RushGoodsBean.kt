/*
 * Flash-sale product. leftAmount treats null counts as zero, so 10 for sale and 3 sold gives 7,
 * and more sold than offered gives a negative number.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 抢购商品
 */
class RushGoodsBean(
    var productId: String? = null,
    var name: String? = null,
    var image: String? = null,
    var rushPrice: String? = null,
    var retailPrice: String? = null,
    var rushAmount: Int? = null,
    var soldAmount: Int? = null,
    var isSaleOut: Boolean = false
) : Base() {
    /** 剩余数量 */
    fun leftAmount(): Int {
        return (rushAmount ?: 0) - (soldAmount ?: 0)
    }
}
