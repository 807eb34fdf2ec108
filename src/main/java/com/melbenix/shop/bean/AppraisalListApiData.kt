package com.melbenix.shop.bean

import com.melbenix.shop.base.Base
import com.melbenix.shop.network.PageListBean

/**
 * 商品评价列表
 */
class AppraisalListApiData(
    var comments: PageListBean<AppraisalBean>? = null,
    var numOfTotal: Int? = null,
    var numOfHasImg: Int? = null
) : Base()
