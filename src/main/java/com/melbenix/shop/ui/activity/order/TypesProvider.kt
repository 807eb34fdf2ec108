package com.melbenix.shop.ui.activity.order

// Tabs of the order list, in display order.
object TypesProvider : () -> Array<OrderListActivity.Index> {
    /**
     * Keep this order in line with each Index position, because the pager selects a page by that
     * position.
     */
    override operator fun invoke() = arrayOf(
            OrderListActivity.Index.ALL,
            OrderListActivity.Index.PENDING_PAY,
            OrderListActivity.Index.BE_DELIVERED,
            OrderListActivity.Index.BE_RECEIVED,
            OrderListActivity.Index.BE_APPRAISAL)
}
