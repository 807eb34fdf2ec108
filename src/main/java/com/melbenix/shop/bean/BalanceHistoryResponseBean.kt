package com.melbenix.shop.bean

import com.melbenix.shop.base.Base
import com.melbenix.shop.network.PageListBean

/**
 * 资金明细
 */
class BalanceHistoryResponseBean(
    var balance: String? = null,
    var stream: PageListBean<BalanceHistoryBean>? = null
) : Base()
