/*
 * Lets an expandable list adapter show each named group as a top-level row, with its list
 * supplying the child question rows.
 */
package com.melbenix.shop.bean

import com.chad.library.adapter.base.entity.IExpandable
import com.melbenix.shop.base.Base

/**
 * 帮助中心问题分组; its questions are the expandable rows
 */
class HelpCenterQuestionGroup(
    var groupName: String? = null,
    var list: MutableList<HelpCenterQuestionBean>? = null
) : Base(), IExpandable<HelpCenterQuestionBean> {
    override var isExpanded = false

    override val subItems: List<HelpCenterQuestionBean>?
        get() = list

    override val level: Int
        get() = 0
}
