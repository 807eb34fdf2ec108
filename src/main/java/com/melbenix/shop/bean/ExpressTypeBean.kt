package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 配送方式
 */
class ExpressTypeBean(
    var key: String? = null,
    var desc: String? = null,
    var isDefault: Boolean = false
) : Base() {
    /** the text of the delivery menu (BottomSheetMenuAdapter) */
    override fun toString(): String = desc ?: ""
}
