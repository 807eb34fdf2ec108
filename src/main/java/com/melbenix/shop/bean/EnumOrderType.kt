/*
 * Names the integer order-type codes; value 4 has no constant.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumOrderType : Base() {
    /** 普通订单 */
    const val OT_NORMAL = 1
    /** 拼团订单 */
    const val OT_GROUP = 2
    /** 抢购订单 */
    const val OT_RUSH = 3
    /** 充值订单 */
    const val OT_CHARGE = 5
}
