/*
 * Checks how OrderStatisticsBean folds two JSON lists of orderState and num pairs into five
 * counters: four per-state counts followed by the after-sale total. Robolectric runs it with the
 * plain Application rather than the app's own.
 */
package com.melbenix.shop.bean

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderStatisticsBeanTest {

    @Test
    fun sumsPerStateCapsAt99AndCountsAfterSaleApart() {
        val bean = OrderStatisticsBean(
            """[{"orderState":1,"num":3},{"orderState":1,"num":4},{"orderState":2,"num":150},{"orderState":4,"num":1},{"orderState":6,"num":9}]""",
            """[{"orderState":2,"num":2},{"orderState":5,"num":1}]"""
        )
        // State 1 sums to 3 + 4 = 7. State 2's 150 is capped at 99. State 3 is absent, so it reads
        // 0. State 4 is 1. State 6 lands in no slot. The last slot adds the second list's nums
        // regardless of state: 2 + 1 = 3.
        assertArrayEquals(arrayOf(7, 99, 0, 1, 3), bean.orderNums)
    }

    @Test
    fun aBadOrderListLeavesTheAfterSaleCount() {
        // Text that is not JSON zeroes only the four order slots. The after-sale list is still
        // counted.
        assertArrayEquals(arrayOf(0, 0, 0, 0, 1), OrderStatisticsBean("not json", """[{"orderState":1,"num":1}]""").orderNums)
        // A null order list with empty after-sale text gives all zeros rather than throwing.
        assertArrayEquals(arrayOf(0, 0, 0, 0, 0), OrderStatisticsBean(null, "").orderNums)
    }
}
