package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 资金流水类型
 */
data class BalanceCategoryBean(
        var typeCode: Int
) : Base() {
        /**
         * Declared in the body, not the constructor, so equals, hashCode, copy and toString ignore
         * it.
         */
        var checked = false

        companion object {
                fun getAll(): List<BalanceCategoryBean> {
                        return EnumBalanceHistoryType.getAll()
                }
        }

        fun getNameString(): String {
                return EnumBalanceHistoryType.getString(typeCode)
        }

}
