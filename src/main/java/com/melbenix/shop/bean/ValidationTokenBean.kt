package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 短信校验
 */
class ValidationTokenBean(
    var validationToken: String? = null
) : Base()
