/*
 * A cart line with its price, quantity and invalid state, plus a checked flag that starts false.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base
import java.math.BigDecimal

/**
 * 购物车商品
 */
class CartGoodsBean(
    var id: String? = null,
    var cartId: String? = null,
    var productId: String? = null,
    var specId: String? = null,
    var name: String? = null,
    var spec: String? = null,
    var image: String? = null,
    var retailPrice: String? = null,
    var quantity: String? = null,
    var isInvalid: Boolean = false
) : Base() {
    var checked = false

    /**
     * A null price or quantity counts as "0", so "12.50" times "3" gives 37.50; a non-numeric
     * string makes BigDecimal throw NumberFormatException.
     */
    fun calculateTotalMoney(): BigDecimal {
        return BigDecimal(retailPrice ?: "0").multiply(BigDecimal(quantity ?: "0"))
    }
}
