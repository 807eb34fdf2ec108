package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * Count of orders in one state, an entry of OrderStatisticsBean's JSON strings.
 */
class OrderCountBean(var orderState: Int, var num: Int) : Base()
