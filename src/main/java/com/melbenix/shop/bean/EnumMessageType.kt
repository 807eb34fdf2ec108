/*
 * Message category codes 1 to 4, plus a mapping from a code to its list icon drawable.
 */
package com.melbenix.shop.bean

import androidx.annotation.DrawableRes
import com.melbenix.shop.R
import com.melbenix.shop.base.Base

object EnumMessageType : Base() {
  // 活动消息
  const val NT_ACTIVITY = 1
  // 系统消息
  const val NT_SYSTEM = 2
  // 物流消息
  const val NT_LOGISTICS = 3
  // 秒杀消息
  const val NT_RUSH = 4

  @DrawableRes
  fun getIconRes(code: Int?): Int {
    // NT_RUSH, null and unknown codes all get the system-message icon.
    return when (code) {
      // 活动消息
      NT_ACTIVITY -> R.mipmap.msg_list_icon_hdxx
      // 系统消息
      NT_SYSTEM -> R.mipmap.msg_list_icon_xttz
      // 物流消息
      NT_LOGISTICS -> R.mipmap.msg_list_icon_wlzs
      else -> R.mipmap.msg_list_icon_xttz
    }
  }
}
