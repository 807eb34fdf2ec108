/*
 * Group-buy state codes: 1 in progress, 2 failed, 3 succeeded.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumGroupState : Base() {
  // 拼团中
  const val GS_GROUPING = 1
  // 拼团失败
  const val GS_GROUP_FAILED = 2
  // 拼团成功
  const val GS_GROUP_SUCCESS = 3
}
