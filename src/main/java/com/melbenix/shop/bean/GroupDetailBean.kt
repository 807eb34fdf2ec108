/*
 * Holds one group-buy's detail: state, products, members, countdown, other groups and share info.
 * isSuccess and isFail compare groupState with EnumGroupState constants, so a null state makes
 * both false.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 拼团详情
 */
class GroupDetailBean(
    var groupState: Int? = null,
    var products: List<GroupShoppingListBean>? = null,
    var countdownMillisecond: Long = 0L,
    var groupRemain: Int = 0,
    var members: MutableList<GroupMemberBean>? = null,
    var groupLimit: Int? = null,
    var otherGroups: List<GroupShoppingListBean>? = null,
    var shareInfo: ShareInfo? = null,
    var orderId: String? = null,
    var productId: String? = null
) : Base() {
    /** 拼团成功 */
    val isSuccess: Boolean
        get() = groupState == EnumGroupState.GS_GROUP_SUCCESS

    /** 拼团失败 */
    val isFail: Boolean
        get() = groupState == EnumGroupState.GS_GROUP_FAILED

    /**
     * Returns the products field itself, or null.
     */
    fun listGroupGoods(): List<GroupShoppingListBean>? {
        return products
    }
}
