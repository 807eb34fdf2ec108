/*
 * A favorited goods item with its price, image, invalid state and a checked flag.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 收藏
 */
class FavoritesBean(
    var id: String? = null,
    var name: String? = null,
    var retailPrice: String? = null,
    var image: String? = null,
    var invalid: Boolean = false
) : Base() {
    var checked = false
}
