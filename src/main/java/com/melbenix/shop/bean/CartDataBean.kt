package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 购物车
 */
class CartDataBean(
    var products: List<CartGoodsBean>? = null,
    var favorites: List<GoodsBean>? = null
) : Base()
