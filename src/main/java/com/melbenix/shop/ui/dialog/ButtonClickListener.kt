/*
 * Forwards a tap on a dialog action button to the dialog's button callback with the checked SKU,
 * stepper quantity (1 without a stepper) and button type, else shows a toast.
 */
package com.melbenix.shop.ui.dialog

import android.view.View
import app.purchase.map.SkuButtonType
import app.toast.ToastUtils

class ButtonClickListener(
    private val buttonType: SkuButtonType,
    private val dialog: SkuBottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val checkedSku = dialog.adapter.getCheckedItem()
        if (checkedSku != null) {
            dialog.onButtonClickedListener?.run {
                invoke(dialog, checkedSku, dialog.ns?.getNumber() ?: 1, buttonType)
            }
        } else ToastUtils.showToast("请先选择规格属性")
    }
}
