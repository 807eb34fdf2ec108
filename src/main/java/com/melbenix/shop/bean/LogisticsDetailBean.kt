package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 物流详情
 */
class LogisticsDetailBean(
    var trackingNumber: String? = null,
    var courierName: String? = null,
    var histories: List<LogisticsHistoryBean>? = null
) : Base()
