/*
 * Wraps a balance-history type code as a selectable item named through EnumBalanceHistoryType.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 资金流水类型
 */
data class BalanceCategoryBean(
        var typeCode: Int
) : Base() {
        /**
         * Outside the constructor, so equals and hashCode ignore it.
         */
        var checked = false

        companion object {
                fun all(): List<BalanceCategoryBean> {
                        return EnumBalanceHistoryType.getAll()
                }
        }

        val nameString: String
                get() = EnumBalanceHistoryType.getString(typeCode)

}
