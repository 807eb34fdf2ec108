/*
 * Names the sex codes; "none" is 3, and 2 is unassigned.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

object EnumSex : Base() {
    /** 女 */
    const val S_FEMALE = 0
    /** 男 */
    const val S_MALE = 1
    /** 不限 */
    const val S_NONE = 3
}
