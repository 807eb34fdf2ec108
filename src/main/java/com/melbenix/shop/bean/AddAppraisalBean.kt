/*
 * One ordered goods item under review, copied from OrderDetailGoodsBean by fromGoods. It collects
 * the user's rating, which starts at 5, the review text and the chosen pictures.
 */
package com.melbenix.shop.bean

import android.text.Editable
import android.text.TextWatcher
import com.melbenix.shop.base.Base

/**
 * 发表评价: one goods of the order with the user's rating, text and pictures
 */
class AddAppraisalBean(
    var productId: String? = null,
    var specId: String? = null,
    var name: String? = null,
    var specName: String? = null,
    var image: String? = null
) : Base() {
    var rating = 5
    var content: CharSequence? = null
    val pictures: MutableList<PicturePickerBean> = ArrayList()

    /**
     * This watcher is meant to be attached to the review field; afterTextChanged copies each edit
     * into content, so content follows the field.
     */
    val textWatch: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            content = s?.toString()
        }
    }

    /** 未填写评价内容 */
    fun isEmpty(): Boolean {
        // Text made only of spaces counts as empty too.
        return content.isNullOrBlank()
    }

    companion object {
        fun fromGoods(goods: OrderDetailGoodsBean): AddAppraisalBean {
            return AddAppraisalBean(goods.productId, goods.specId, goods.name, goods.specName, goods.image)
        }
    }
}
