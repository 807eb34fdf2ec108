package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 商品
 */
class GoodsBean(
    var id: String? = null,
    var specId: String? = null,
    var name: String? = null,
    var retailPrice: String? = null,
    var labels: String? = null,
    var image: String? = null,
    var displayCountryName: String? = null,
    var countryLogo: String? = null
) : Base()
