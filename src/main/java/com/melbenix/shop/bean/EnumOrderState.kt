/*
 * Holds the integer order-state codes as constants and turns a code into its display label.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumOrderState : Base() {
    /** 待付款 */
    const val OS_WAIT_FOR_PAY = 1
    /** 待发货 */
    const val OS_WAIT_FOR_DELIVERY = 2
    /** 待收货 */
    const val OS_WAIT_FOR_CONFIRM = 3
    /** 待评价 */
    const val OS_WAIT_FOR_COMMENT = 4
    /** 已完成 */
    const val OS_FINISHED = 5
    /** 已取消 */
    const val OS_CLOSED = 6
    /** 已删除 */
    const val OS_DELETED = 7
    /** 待充值 */
    const val OS_WAIT_FOR_CHARGE = 14
    /** 已充值 */
    const val OS_CHARGED = 15

    /**
     * Maps a code to its label. The codes jump from 7 to 14, so 8 to 13, like any other unknown
     * code, fall back to their own digits (8 gives "8"). A null code gives an empty string.
     */
    fun getString(code: Int?): String {
        return when (code) {
            OS_WAIT_FOR_PAY -> "待付款"
            OS_WAIT_FOR_DELIVERY -> "待发货"
            OS_WAIT_FOR_CONFIRM -> "待收货"
            OS_WAIT_FOR_COMMENT -> "待评价"
            OS_FINISHED -> "已完成"
            OS_CLOSED -> "已取消"
            OS_DELETED -> "已删除"
            OS_WAIT_FOR_CHARGE -> "待充值"
            OS_CHARGED -> "已充值"
            else -> code?.toString() ?: ""
        }
    }
}
