/*
 * Turns two JSON strings, per-state order counts and after-sale order counts, into five totals.
 * orderNums has no backing field, so both strings are parsed again on every read. The first four
 * slots follow the order states and the fifth collects after-sale entries. Each total is capped at
 * 99.
 */
package com.melbenix.shop.bean

import com.google.gson.Gson
import com.melbenix.shop.base.Base

class OrderStatisticsBean(
    var statisticsOrder: String?,
    var statisticsPostSaleOrder: String?
) : Base() {

    val orderNums: Array<Int>
        get() {
        // counts for order states 1 to 4, then after-sale orders
        val counts = Array(5) {
            0
        }
        // A null or empty string leaves these four slots at zero. A parse failure is only printed,
        // and the after-sale slot is still filled below.
        if (!statisticsOrder.isNullOrEmpty()) {
            try {
                val orderCountBeanList: List<OrderCountBean> =
                    Gson().fromJson(
                        statisticsOrder,
                        OrderCountListType().type
                    )
                for (bean in orderCountBeanList) {
                    // States other than these four are skipped. Repeated entries for one state add
                    // up; for example, two wait-for-pay entries of 3 and 4 give 7.
                    when (bean.orderState) {
                        EnumOrderState.OS_WAIT_FOR_PAY -> {
                            counts[0] += bean.num
                        }
                        EnumOrderState.OS_WAIT_FOR_DELIVERY -> {
                            counts[1] += bean.num
                        }
                        EnumOrderState.OS_WAIT_FOR_CONFIRM -> {
                            counts[2] += bean.num
                        }
                        EnumOrderState.OS_WAIT_FOR_COMMENT -> {
                            counts[3] += bean.num
                        }
                        else -> {

                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!statisticsPostSaleOrder.isNullOrEmpty()) {
            try {
                val orderCountBeanList: List<OrderCountBean> =
                    Gson().fromJson(
                        statisticsPostSaleOrder,
                        PostSaleCountListType().type
                    )
                for (bean in orderCountBeanList) {
                    // Every after-sale entry counts, whatever its order state.
                    counts[4] += bean.num
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Clamps each total, so 150 becomes 99 while 5 stays 5.
        return counts.map {
            if (it > 99) {
                99
            } else {
                it
            }
        }.toTypedArray()
    }
}
