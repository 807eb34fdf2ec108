package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 清关人
 */
class ClearanceBean(
    var id: String? = null,
    var realName: String? = null,
    var idCardNum: String? = null,
    var auditState: String? = null,
    var auditStateDesc: String? = null,
    var idFrontImg: String? = null,
    var idBackImg: String? = null
) : Base() {
    /** 审核中 */
    val isAuditing: Boolean
        get() = auditState == "1"

    /** 已驳回 */
    val isReject: Boolean
        get() = auditState == "3"
}
