package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 国家馆详情
 */
class NationalDetailData(
    var pavilionName: String? = null,
    var countryEName: String? = null,
    var img: String? = null,
    var labelFullString: String? = null,
    var brands: List<NationBrandBean>? = null,
    var suggestions: List<GoodsBean>? = null,
    var shareInfo: ShareInfo? = null
) : Base()
