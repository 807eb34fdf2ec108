/*
 * Shared stateless callback that shows a fixed success toast, whatever value it receives.
 */
package com.melbenix.shop.ui.activity

import app.toast.ToastUtils

class ClearSuccessCallback : Function1<Unit?, Unit> {

    companion object {
        val instance = ClearSuccessCallback()
    }

    override fun invoke(p1: Unit?) {
        ToastUtils.showToast("清除成功")
    }
}
