package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 排序方式
 */
object EnumOrderBy : Base() {
  // 综合
  const val OB_COMPOSITE = 1
  // 销量
  const val OB_SALES = 2
  // 创建时间
  const val OB_CREATED_TIME = 3
  // 零售价
  const val OB_RETAIL_PRICE = 4
}
