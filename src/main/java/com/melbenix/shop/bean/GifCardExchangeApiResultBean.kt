package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 礼品卡兑换
 */
class GifCardExchangeApiResultBean(
    var id: String? = null,
    var productInfo: String = ""
) : Base()
