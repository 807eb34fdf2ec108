/*
 * Holds the integer after-sale (refund) state codes as constants and turns a code into its display
 * label.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumPostSaleState : Base() {
    /** 正常 */
    const val PSS_NORMAL = 7
    /** 待退货 */
    const val PSS_REFUND_WAIT_FOR_SHIP = 1
    /** 退款审核中 */
    const val PSS_REFUND_AUDITING = 2
    /** 退款中 */
    const val PSS_REFUNDING = 3
    /** 已退款 */
    const val PSS_REFUND_ALREADY = 4
    /** 退款取消 */
    const val PSS_REFUND_REVOKED = 5
    /** 退款驳回 */
    const val PSS_REFUND_REJECTED = 6
    /** 退款申请提交审核中 */
    const val PSS_REFUND_SUBMIT_AUDITING = 8

    /**
     * PSS_NORMAL is 7 rather than 0, so it sits among the refund codes. Codes 2 and 8 give the
     * same auditing label, so the text alone cannot tell them apart. Unknown codes return their
     * digits, and null returns an empty string.
     */
    fun getString(code: Int?): String {
        return when (code) {
            PSS_REFUND_WAIT_FOR_SHIP -> "等待退货中"
            PSS_REFUND_AUDITING -> "退款审核中"
            PSS_REFUNDING -> "退款中"
            PSS_REFUND_ALREADY -> "已退款"
            PSS_REFUND_REVOKED -> "退款取消"
            PSS_REFUND_REJECTED -> "退款驳回"
            PSS_NORMAL -> "正常"
            PSS_REFUND_SUBMIT_AUDITING -> "退款审核中"
            else -> code?.toString() ?: ""
        }
    }
}
