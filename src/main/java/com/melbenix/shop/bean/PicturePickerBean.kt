package com.melbenix.shop.bean

import android.net.Uri
import com.melbenix.shop.base.Base

/**
 * 选择的图片: a local picture and, once uploaded, its accessory id and url
 */
class PicturePickerBean(
    var sourceUri: Uri? = null,
    var remoteUrl: String? = null,
    var accessoryId: String? = null
) : Base() {
    var isUploading = false

    val isUploadingSuccess: Boolean
        get() = !accessoryId.isNullOrEmpty() && !remoteUrl.isNullOrEmpty()
}
