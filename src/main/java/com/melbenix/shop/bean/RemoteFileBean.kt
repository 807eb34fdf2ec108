package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 上传的文件
 */
class RemoteFileBean(
    var id: String? = null,
    var fileUrl: String? = null
) : Base()
