package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 提交订单
 */
class SubmitOrderResultBean(
    var id: String? = null
) : Base()
