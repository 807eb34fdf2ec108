/*
 * Codes 1 to 4 for third-party platforms: WeChat, Weibo, QQ, Alipay.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumExternalPlatform : Base() {
  // 微信
  const val EP_WECHAT = 1
  // 微博
  const val EP_WEIBO = 2
  // QQ
  const val EP_QQ = 3
  // 支付宝
  const val EP_ALIPAY = 4
}
