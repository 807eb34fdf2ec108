/*
 * Keeps a single-choice list of SKUs: check marks only the row at the given position, clears the
 * rest, reports the newly checked bean and redraws. Row taps go through check, and getCheckedItem
 * returns the first checked bean or null.
 */
package com.melbenix.shop.adapter.goods

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GoodsSkuBean
import app.prefs.setSelected

class GoodsSkuPickerAdapter(var onCheckedListener: ((GoodsSkuBean) -> Unit)? = null) :
        BaseRecyclerAdapter<GoodsSkuBean>(R.layout.item_sku) {

    /**
     * A position outside the list, such as −1 from an unattached row, clears every row and calls
     * no listener.
     */
    fun check(position: Int) {
        this.data.forEachIndexed { index, bean ->
            bean.checked = index == position
            if (bean.checked) {
                onCheckedListener?.invoke(bean)
            }
        }
        notifyDataSetChanged()
    }

    fun getCheckedItem(): GoodsSkuBean? {
        return data.find { it.checked }
    }

    override fun convert(helper: BaseViewHolder, bean: GoodsSkuBean) {
        helper.setText(R.id.tv_sku, bean.spec)
                .setEnabled(R.id.tv_sku, !bean.isSoldOut)
                .setSelected(R.id.tv_sku, bean.checked)
                .getView<View>(R.id.tv_sku).setOnClickListener {
                    check(helper.adapterPosition)
                }
    }
}
