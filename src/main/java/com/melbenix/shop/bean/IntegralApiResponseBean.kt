package com.melbenix.shop.bean

import com.melbenix.shop.base.Base
import com.melbenix.shop.network.PageListBean

/**
 * 我的积分
 */
class IntegralApiResponseBean(
    var credit: String? = null,
    var stream: PageListBean<IntegralHistoryBean>? = null
) : Base()
