/*
 * Names four integer codes, 1 to 4, for rush-sale states.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumRushState : Base() {
    /** 进行中 */
    const val RS_IN_PROGRESS = 1
    /** 等待参与 */
    const val RS_WAITING = 2
    /** 已结束 */
    const val RS_FINISHED = 3
    /** 未参与 */
    const val RS_NOT_PARTICIPATED = 4
}
