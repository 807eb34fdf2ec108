/*
 * Codes 1 to 5 for balance-history entry types, with display labels and a list of every type.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumBalanceHistoryType : Base() {
  // 充值
  const val ST_CHARGE = 1
  // 消费
  const val ST_CONSUME = 2
  // 平台加款
  const val ST_PLATFORM = 3
  // 退款
  const val ST_REFUND = 4
  // 提成
  const val ST_COMMISSION = 5

  /**
   * Unknown codes fall back to their number as text, e.g. 9 gives "9", and null gives "null".
   */
  fun getString(code: Int?): String {
    return when (code) {
      ST_CHARGE -> "充值"
      ST_CONSUME -> "消费"
      ST_PLATFORM -> "后台加款"
      ST_REFUND -> "退款"
      ST_COMMISSION -> "提成"
      else -> code.toString()
    }
  }

  /**
   * Builds a fresh list in code order, each entry unchecked.
   */
  fun getAll(): List<BalanceCategoryBean> {
    val list = ArrayList<BalanceCategoryBean>()
    list.add(BalanceCategoryBean(ST_CHARGE))
    list.add(BalanceCategoryBean(ST_CONSUME))
    list.add(BalanceCategoryBean(ST_PLATFORM))
    list.add(BalanceCategoryBean(ST_REFUND))
    list.add(BalanceCategoryBean(ST_COMMISSION))
    return list
  }
}
