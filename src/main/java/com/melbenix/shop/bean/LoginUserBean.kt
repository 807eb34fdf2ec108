/*
 * Carries the logged-in user's profile. sexString maps sex through EnumSex to 女 or 男, and null or
 * any other value to 不限. getBirthdayFormat keeps at most the first ten characters of birthday.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 登录用户
 */
class LoginUserBean(
    var id: String? = null,
    var mobile: String? = null,
    var avatar: String? = null,
    var nickname: String? = null,
    var username: String? = null,
    var sex: Int? = null,
    var birthday: String? = null
) : Base() {
    val sexString: String
        get() = when (sex) {
            EnumSex.S_FEMALE -> "女"
            EnumSex.S_MALE -> "男"
            else -> "不限"
        }

    /** yyyy-MM-dd */
    fun getBirthdayFormat(): String? {
        return birthday?.take(10)
    }
}
