package com.melbenix.shop.bean

import com.chad.library.adapter.base.entity.IExpandable
import com.melbenix.shop.base.Base

/**
 * 优惠券分组 (e.g. 不可用优惠券); its coupons are the expandable rows
 */
class CouponGroupBean(
    var title: String = "",
    var list: List<CouponBean>? = null
) : Base(), IExpandable<CouponBean> {
    override var isExpanded = false

    override val subItems: List<CouponBean>?
        get() = list

    override val level: Int
        get() = 0
}
