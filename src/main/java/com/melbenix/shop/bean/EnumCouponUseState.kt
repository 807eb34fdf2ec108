/*
 * Coupon state codes: 1 unused, 2 used, 3 no longer valid.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumCouponUseState : Base() {
  // 未使用
  const val CMS_UNUSED = 1
  // 已使用
  const val CMS_USED = 2
  // 已失效
  const val CMS_INVALID = 3
}
