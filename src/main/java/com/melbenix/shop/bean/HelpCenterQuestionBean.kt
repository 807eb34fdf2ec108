package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 帮助中心问题
 */
class HelpCenterQuestionBean(
    var id: String? = null,
    var groupName: String? = null,
    var questionTitle: String? = null,
    var answer: String? = null
) : Base()
