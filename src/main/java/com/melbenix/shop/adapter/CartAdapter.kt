/*
 * Binds shopping-cart rows and reports totals over the checked rows. Each row's look depends on
 * the item's invalid flag and on the shared edit-mode flag. A stepper edit writes the new quantity
 * into the bean and then reports it through onNumChange. The checked-item properties are
 * recomputed from data on every read, so they reflect the latest check and quantity changes
 * without any cached state.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.image.glide.ImageRequests
import app.coupon.InvokeClickListener
import app.prefs.formatPrice
import app.prefs.setSelected
import com.chad.library.adapter.base.BaseViewHolder
import com.daimajia.swipe.SwipeLayout
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.CartGoodsBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.view.NumberStepView
import java.math.BigDecimal

/**
 * onNumChange receives the changed bean, the new count and the row's layout position; when it is
 * null, edits only update the bean.
 */
class CartAdapter(
    private var onNumChange: ((CartGoodsBean, Int, Int) -> Unit)?
) : BaseRecyclerAdapter<CartGoodsBean>(R.layout.item_cart) {

    private var isEditMode: Boolean = false

    fun isEditMode(): Boolean = isEditMode

    /**
     * notifyDataSetChanged is needed because convert reads this flag for check-box visibility and
     * swipe enabling.
     */
    fun setEditMode(isEditMode: Boolean) {
        this.isEditMode = isEditMode
        notifyDataSetChanged()
    }

    private fun getNameTextColor(bean: CartGoodsBean): Int {
        val colorId = if (bean.isInvalid) R.color.text_disable_or_hint else R.color.text_primary
        return ContextCompat.getColor(mContext, colorId)
    }

    /**
     * Invalid rows keep the price slot invisible rather than gone, show the invalid labels and
     * hide the stepper; their check box appears only in edit mode, while valid rows always show
     * it.
     */
    override fun convert(helper: BaseViewHolder, item: CartGoodsBean) {
        helper.setText(R.id.tv_name, item.name)
            .setText(R.id.tv_price, formatPrice(item.retailPrice))
            .setText(R.id.tv_sku, item.spec)
            .setVisible(R.id.tv_sku, !item.spec.isNullOrEmpty() && !item.isInvalid)
            .setVisible(R.id.tv_price, !item.isInvalid)
            .setGone(R.id.space, !item.isInvalid)
            .setGone(R.id.tv_invalid, item.isInvalid)
            .setGone(R.id.tv_invalid_desc, item.isInvalid)
            .setGone(R.id.iv_check, !item.isInvalid || isEditMode)
            .setGone(R.id.ns_num, !item.isInvalid)
            .setTextColor(R.id.tv_name, getNameTextColor(item))
            .setSelected(R.id.iv_check, item.checked)
            .addOnClickListener(R.id.layout_content)
            .addOnClickListener(R.id.tv_delete)
            .addOnClickListener(R.id.iv_check)
            .addOnClickListener(R.id.tv_favorite)

        val numView = helper.getView<NumberStepView>(R.id.ns_num)
        // The bean stores quantity as text, and the new count is written into it before
        // onNumChange runs.
        numView.doOnNumberChange { num ->
            item.quantity = num.toString()
            onNumChange?.invoke(item, num, helper.layoutPosition)
        }
        numView.setNumber(item.quantity)

        val ivPic = helper.getView<ImageView>(R.id.iv_pic)
        ImageRequests.with(ivPic).load(item.image).into(ivPic)

        val swipeLayout = helper.getView<SwipeLayout>(R.id.swipe_layout)
        // Swiping is allowed only for valid rows outside edit mode.
        swipeLayout.isSwipeEnabled = !item.isInvalid && !isEditMode
        // Reset the swipe state once the layout has been measured
        if (!ViewCompat.isLaidOut(swipeLayout) || swipeLayout.isLayoutRequested) {
            swipeLayout.addOnLayoutChangeListener(SwipeInitListener(swipeLayout))
        } else {
            swipeLayout.close(false, false)
        }

        helper.getView<View>(R.id.iv_pic).setOnClickListener(InvokeClickListener {
            GoodsDetailActivity.start(mContext, item.productId)
        })
        helper.getView<View>(R.id.tv_name).setOnClickListener(InvokeClickListener {
            GoodsDetailActivity.start(mContext, item.productId)
        })
    }

    /**
     * Invalid items keep their checked state, so this affects only valid rows.
     */
    fun checkAll(checked: Boolean) {
        data.forEach {
            if (!it.isInvalid) {
                it.checked = checked
            }
        }
        notifyDataSetChanged()
    }

    fun getCartGoodsCount(): Int = this.data.size

    /**
     * Each checked id is followed by a comma, the last one included: ids 5 and 9 give "5,9,", and
     * no checked items give an empty string.
     */
    val checkedCartItemIds: String get() {
        val builder = StringBuilder()
        data.filter { it.checked }.forEach {
            builder.append(it.id).append(",")
        }
        return builder.toString()
    }

    val checkedCount: Int get() = data.count { it.checked }

    // Builds a JSON array of the checked items by hand; the comma after the last item is dropped
    val checkedProductInfo: String get() {
        val builder = StringBuilder("[")
        data.filter { it.checked }.forEach {
            builder.append("{\"productId\":\"").append(it.productId)
                .append("\",\"specId\":\"").append(it.specId)
                .append("\",\"cartId\":\"").append(it.cartId)
                .append("\",\"quantity\":").append(it.quantity).append("},")
        }
        return builder.append("]").toString().replaceAfterLast("}", "]")
    }

    /**
     * Adds up each checked item's calculateTotalMoney as a BigDecimal; with nothing checked the
     * sum stays 0.
     */
    val checkedTotalMoney: CharSequence? get() {
        var money = BigDecimal(0)
        data.filter { it.checked }.forEach {
            money += it.calculateTotalMoney()
        }
        return formatPrice(money.toString())
    }

    /**
     * An empty cart is never all checked, but a cart whose items are all invalid counts as all
     * checked, because only valid unchecked items make this false.
     */
    val isCheckAll: Boolean get() {
        return if (data.isEmpty()) {
            false
        } else !data.any { !it.isInvalid && !it.checked }
    }
}
