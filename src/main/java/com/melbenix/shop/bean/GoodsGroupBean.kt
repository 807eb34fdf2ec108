/*
 * A joinable group: its head, the places left and a countdown in milliseconds.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 可参与的拼团
 */
class GoodsGroupBean(
    var id: String? = null,
    var headName: String? = null,
    var headAvatar: String? = null,
    var groupRemain: Int = 0,
    var countdownMillisecond: Long = 0L
) : Base() {
    var finishCountdown = 0L
}
