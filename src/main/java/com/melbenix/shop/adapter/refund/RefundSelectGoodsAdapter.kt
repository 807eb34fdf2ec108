/*
 * Lets the user pick products and quantities for a refund. Each row's check icon toggles its bean.
 * A stepper bound to that bean writes the chosen count into num, within 1 up to the bean's
 * quantity. listCheckedItem then turns the checked rows into new beans for the next step.
 */
package com.melbenix.shop.adapter.refund

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.SelectRefundGoodsBean
import com.melbenix.shop.view.NumberStepView
import app.image.glide.ImageRequests
import app.prefs.FormatUtils
import app.prefs.setSelected

//退换货-选择商品
class RefundSelectGoodsAdapter : BaseRecyclerAdapter<SelectRefundGoodsBean>(R.layout.item_select_refund_goods) {

    fun check(position: Int, checked: Boolean) {
        // Updates the bean first, then redraws only that row so its icon matches.
        data[position].checked = checked
        notifyItemChanged(position)
    }

    /**
     * Copies of the checked beans whose quantity holds the chosen count; the listed beans keep
     * their refundable quantity, which bounds the stepper.
     */
    fun listCheckedItem(): ArrayList<SelectRefundGoodsBean> {
        // Unchecked rows are left out, so an empty result means nothing was picked.
        return data.filter {
            it.checked
        }.run {
            ArrayList<SelectRefundGoodsBean>().apply {
                this@run.forEach {
                    //退款数量取选择的数量
                    add(SelectRefundGoodsBean(it.productId, it.specId, it.name, it.image, it.specName,
                        it.unitPrice, it.price, it.num, it.num))
                }
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: SelectRefundGoodsBean) {
        helper.setText(R.id.tv_name, item.name)
            .setText(R.id.tv_price, FormatUtils.formatPrice(item.unitPrice ?: item.price))
            .setText(R.id.tv_spec, item.specName)
            .setSelected(R.id.iv_check, item.checked)
            .getView<View>(R.id.iv_check)
            .setOnClickListener {
                // Negates the state captured at bind time. Because check redraws the row, the next
                // tap sees the new state.
                check(helper.adapterPosition,!item.checked)
            }

        helper.getView<NumberStepView>(R.id.ns_num)
            .apply {
                // The callback is replaced on every bind, so a recycled stepper writes to the bean
                // shown now and not to the previous one.
                this.doOnNumberChange(NumStepCallback(item))
                setNumber(item.num)
                setRange("1", item.quantity)
            }

        helper.getView<ImageView>(R.id.iv_pic).also {
            ImageRequests.with(it)
                .load(item.image)
                .into(it)
        }
    }
}
