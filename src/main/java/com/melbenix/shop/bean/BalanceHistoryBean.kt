package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 资金流水
 */
class BalanceHistoryBean(
    var typeCode: Int? = null,
    var amount: String? = null,
    var desc: String? = null,
    var createdTime: String? = null
) : Base()
