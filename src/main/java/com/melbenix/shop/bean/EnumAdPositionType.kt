/*
 * Integer codes 1 to 6 naming where an ad is placed, such as home page top or home popup.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumAdPositionType : Base() {
  // 首页顶部
  const val APT_FIRST_PAGE_TOP = 1

  // 首页中间
  const val APT_FIRST_PAGE_MIDDLE = 2

  // 国家馆顶部
  const val APT_NATIONAL_PAVILIONS_TOP = 3

  // 个人中心广告
  const val APT_USER_CENTER = 4

  // 商品分类页面顶部
  const val APT_PRODUCT_CATEGORY_TOP = 5

  // 首页弹窗
  const val APT_FIRST_POP = 6
}
