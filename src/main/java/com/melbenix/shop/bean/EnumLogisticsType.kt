/*
 * Logistics scope codes: 1 undefined, 2 per order, 3 per product.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumLogisticsType : Base() {
  // 未定义
  const val LT_UNDEFINED = 1
  // 订单物流
  const val LT_ORDER = 2
  // 商品物流
  const val LT_PRODUCT = 3
}
