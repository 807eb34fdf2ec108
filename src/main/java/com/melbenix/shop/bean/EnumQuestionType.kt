/*
 * Holds the integer question-type codes, 1 to 4, and turns a code into its label.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumQuestionType : Base() {
    /** 订单问题 */
    const val QT_ORDER = 1
    /** 售后问题 */
    const val QT_POST_SALE = 2
    /** 物流问题 */
    const val QT_LOGISTICS = 3
    /** 使用问题 */
    const val QT_USAGE = 4

    /**
     * Null is not handled apart here, so a null code yields the text "null".
     */
    fun getString(code: Int?): String {
        return when (code) {
            QT_ORDER -> "订单问题"
            QT_POST_SALE -> "售后问题"
            QT_LOGISTICS -> "物流问题"
            QT_USAGE -> "使用问题"
            else -> code.toString()
        }
    }
}
