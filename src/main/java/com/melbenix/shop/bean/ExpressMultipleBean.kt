/*
 * One parcel of an order: its courier, its tracking number and its goods. An expandable list shows
 * the goods as the parcel's child rows at level 0.
 */
package com.melbenix.shop.bean

import com.chad.library.adapter.base.entity.IExpandable
import com.melbenix.shop.base.Base

/**
 * 订单的一个包裹; its goods are the expandable rows
 */
class ExpressMultipleBean(
    var id: String? = null,
    var courierName: String? = null,
    var trackingNumber: String? = null,
    var products: List<ExpressMultipleGoodsBean>? = null
) : Base(), IExpandable<ExpressMultipleGoodsBean> {
    override var isExpanded = false

    override val subItems: List<ExpressMultipleGoodsBean>?
        get() = products

    override val level: Int
        get() = 0

    /**
     * True only when the tracking number is neither null nor empty.
     */
    fun hasExpress(): Boolean {
        return !trackingNumber.isNullOrEmpty()
    }
}
