package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 帮助中心问题分组; its questions are the expandable rows
 */
class HelpCenterQuestionGroup(
    var groupName: String? = null,
    var list: MutableList<HelpCenterQuestionBean>? = null
) : Base() {
    var isExpanded = false

    val subItems: List<HelpCenterQuestionBean>?
        get() = list

    val level: Int
        get() = 0
}
