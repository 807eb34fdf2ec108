package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 版本信息
 */
class VersionApiResponse(
    var android: AppInfoBean? = null
) : Base()
