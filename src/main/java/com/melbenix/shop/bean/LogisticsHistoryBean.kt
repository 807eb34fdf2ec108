package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 物流轨迹
 */
class LogisticsHistoryBean(
    var time: String? = null,
    var desc: String? = null
) : Base()
