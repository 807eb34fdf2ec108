package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 品牌
 */
class NationBrandBean(
    var id: String? = null,
    var brandName: String? = null,
    var logo: String? = null,
    var img: String? = null,
    var imgSquare: String? = null,
    var coverImage: String? = null,
    var countryName: String? = null,
    var countryLogo: String? = null,
    var abstractDesc: String? = null,
    var desc: String? = null,
    var shareInfo: ShareInfo? = null
) : Base()
