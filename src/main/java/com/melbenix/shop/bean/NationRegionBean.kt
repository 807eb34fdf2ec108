package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 国家馆
 */
class NationRegionBean(
    var id: String? = null,
    var countryName: String? = null,
    var labelFullString: String? = null,
    var img: String? = null
) : Base()
