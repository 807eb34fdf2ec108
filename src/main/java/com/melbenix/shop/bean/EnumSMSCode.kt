/*
 * Names five integer codes, 1 to 5, marking which purpose an SMS is sent for.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumSMSCode : Base() {
    /** 登录短信 */
    const val VS_LOGIN = 1
    /** 密码重置短信 */
    const val VS_RESET = 2
    /** 注册短信 */
    const val VS_REGISTER = 3
    /** 绑定短信 */
    const val VS_BIND = 4
    /** 余额支付短信 */
    const val VS_PAY_BY_ACCOUNT = 5
}
