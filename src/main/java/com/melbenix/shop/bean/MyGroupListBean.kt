/*
 * Describes one of the user's group-buys for a list row. statusString maps groupState through
 * EnumGroupState to a label, or an empty string for null or unknown values. isInProcessing is true
 * only for GS_GROUPING.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 我的拼团
 */
class MyGroupListBean(
    var id: String? = null,
    var productName: String? = null,
    var productImage: String? = null,
    var groupPrice: String? = null,
    var groupState: Int? = null,
    var countdownMillisecond: Long = 0L
) : Base() {
    var finishCountdown = 0L

    val statusString: String
        get() = when (groupState) {
            EnumGroupState.GS_GROUPING -> "拼团中"
            EnumGroupState.GS_GROUP_FAILED -> "拼团失败"
            EnumGroupState.GS_GROUP_SUCCESS -> "拼团成功"
            else -> ""
        }

    val isInProcessing: Boolean
        get() = groupState == EnumGroupState.GS_GROUPING
}
