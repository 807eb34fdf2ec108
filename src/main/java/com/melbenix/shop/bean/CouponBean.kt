/*
 * A coupon with its texts, value, validity times and member state. It also carries three flags
 * declared outside the constructor, each starting false.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 优惠券
 */
class CouponBean(
    var id: String? = null,
    var couponMemberId: String? = null,
    var couponName: String? = null,
    var couponDesc: String? = null,
    var desc: String? = null,
    var discountPrice: String? = null,
    var unit: String? = null,
    var thresholdDesc: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var isEnable: Boolean = false,
    var couponMemberState: Int? = null
) : Base() {
    var checked = false
    var descChekced = false
    var isFocusUnable = false
}
