package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumRefundReason : Base() {
    /** 不喜欢/不想要 */
    const val RR_DISLIKE = 1
    /** 发错货 */
    const val RR_WRONG_DELIVERY = 2
    /** 商品损坏 */
    const val RR_BROKEN = 3
    /** 商品与描述不一致 */
    const val RR_DESC_NOT_MATCH = 4
    /** 缺少件 */
    const val RR_MISSING = 5
    /** 快递/物流一直未收到 */
    const val RR_NOT_RECEIVED = 6
    /** 其他 */
    const val RR_OTHER = 7
    /** 拼团失败 */
    const val RR_GROUP_FAILED = 8
    /** 默认 */
    const val RR_NONE = -1


    /**
     * RR_NONE has no label, so -1 comes back as "-1". Null gives an empty string.
     */
    fun getString(code: Int?): String {
        return when (code) {
            RR_DISLIKE -> "不喜欢/不想要"
            RR_WRONG_DELIVERY -> "发错货"
            RR_BROKEN -> "商品损坏"
            RR_DESC_NOT_MATCH -> "商品与描述不一致"
            RR_MISSING -> "缺少件"
            RR_NOT_RECEIVED -> "快递/物流一直未收到"
            RR_OTHER -> "其他"
            RR_GROUP_FAILED -> "拼团失败"
            else -> code?.toString() ?: ""
        }
    }

    /**
     * Gives the choices in display order, as a new list on each call. RR_GROUP_FAILED (8) and
     * RR_NONE (-1) are left out, so they cannot be picked from it.
     */
    fun listAllReason() = arrayListOf(
        RefundReasonBean("不喜欢/不想要", RR_DISLIKE),
        RefundReasonBean("发错货", RR_WRONG_DELIVERY),
        RefundReasonBean("商品损坏", RR_BROKEN),
        RefundReasonBean("商品与描述不一致", RR_DESC_NOT_MATCH),
        RefundReasonBean("缺少件", RR_MISSING),
        RefundReasonBean("快递/物流一直未收到", RR_NOT_RECEIVED),
        RefundReasonBean("其他", RR_OTHER)
    )
}
