package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 积分流水
 */
class IntegralHistoryBean(
    var desc: String? = null,
    var changeValue: String? = null,
    var createdTime: String? = null
) : Base()
