/*
 * Renders a coupon list that mixes group titles, coupons and divider rows, and lets the same
 * layout serve three modes: picking a coupon, claiming coupons and viewing the user's own. The
 * constructor registers ItemTypeResolver to turn each data object into a view type and binds each
 * type to a layout. convert then fills the row, asking the mode-specific helpers for the action
 * button's text, enabled state and visibility. The checked and description-expanded flags live on
 * each CouponBean, so check and the description click listeners change the beans and then redraw
 * only the rows they touched.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.CouponBean
import com.melbenix.shop.bean.CouponGroupBean
import app.prefs.setSelected
import app.prefs.FormatUtils

class CouponPickerAdapter(private val mode: Mode = Mode.MODE_PICK)
    : BaseRecyclerAdapter<Any>(R.layout.item_coupon_picker) {

    enum class Mode {
        MODE_PICK,
        MODE_GET,
        MODE_MY
    }

    init {
        setMultiTypeDelegate(ItemTypeResolver.instance)
                .registerItemType(ITEM_GROUP, R.layout.item_coupon_picker_group)
                .registerItemType(ITEM_ITEM, R.layout.item_coupon_picker)
                .registerItemType(ITEM_NONE, R.layout.view_dividing_line)
    }

    /**
     * Keeps at most one coupon checked: the coupon at position is toggled and every other checked
     * coupon is cleared. If position points at a group or divider row, every checked coupon is
     * cleared and none is set. Only rows whose flag changed are redrawn.
     */
    fun check(position: Int) {
        data.forEachIndexed { i, it ->
            if (it is CouponBean) {
                if (position == i) {
                    it.checked = !it.checked
                    notifyItemChanged(i)
                } else if (it.checked) {
                    it.checked = false
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * In MODE_PICK the text is empty, but the button is hidden there anyway (see
     * isGetButtonVisible). In MODE_GET a non-null couponMemberState selects the already-claimed
     * label over the claim-now label.
     */
    private fun getGetButtonText(bean: CouponBean): String {
        when (mode) {
            Mode.MODE_PICK -> return ""
            Mode.MODE_GET -> return if (bean.couponMemberState != null) {
                "已领取"
            } else {
                "立即领取"
            }
            Mode.MODE_MY -> return "立即使用"
        }
    }

    /**
     * In MODE_GET a coupon that is already claimed (couponMemberState non-null) disables the
     * button even when bean.isEnable is true.
     */
    private fun isGetButtonEnable(bean: CouponBean): Boolean {
        when (mode) {
            Mode.MODE_PICK -> return bean.isEnable
            Mode.MODE_GET -> return if (bean.couponMemberState != null) {
                false
            } else {
                bean.isEnable
            }
            Mode.MODE_MY -> return bean.isEnable
        }
    }

    /**
     * In MODE_MY the use button appears only for usable coupons, while MODE_GET shows it for every
     * coupon, claimed or not.
     */
    private fun isGetButtonVisible(bean: CouponBean): Boolean {
        when (mode) {
            Mode.MODE_PICK -> return false
            Mode.MODE_GET -> return true
            Mode.MODE_MY -> return bean.isEnable
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        when (getItemViewType(helper.layoutPosition)) {
            ITEM_GROUP -> {
                val group = item as CouponGroupBean
                (helper.itemView as TextView).text = group.title
            }
            ITEM_ITEM -> {
                val bean = item as CouponBean
                // In MODE_GET every row is drawn enabled, so a claimed or unusable coupon shows
                // its state only through the button.
                val enable = if (mode == Mode.MODE_GET) true else bean.isEnable
                helper.itemView.isEnabled = enable
                // The check mark is shown only for the checked coupon in MODE_PICK, and the detail
                // text is shown only while descChekced is set. The date range reads as start and
                // end joined by a hyphen, each formatted as yyyy.MM.dd. The action button's click
                // is registered as a child click, so the adapter's child click listener receives
                // it.
                helper.setEnabled(R.id.bg_top, enable)
                        .setEnabled(R.id.tv_price, enable)
                        .setEnabled(R.id.tv_unit, enable)
                        .setEnabled(R.id.tv_thressold, enable)
                        .setEnabled(R.id.tv_time_range, enable)
                        .setEnabled(R.id.tv_get, isGetButtonEnable(bean))
                        .setGone(
                                R.id.iv_check,
                                bean.checked && mode == Mode.MODE_PICK
                        )
                        .setGone(R.id.tv_get, isGetButtonVisible(bean))
                        .setSelected(R.id.iv_desc, bean.descChekced)
                        .setText(R.id.tv_get, getGetButtonText(bean))
                        .setText(R.id.tv_price, bean.discountPrice)
                        .setText(R.id.tv_unit, bean.unit)
                        .setText(R.id.tv_thressold, bean.thresholdDesc)
                        .setText(
                                R.id.tv_time_range,
                                "${FormatUtils.convertDateFormat(bean.startTime, "yyyy.MM.dd")}-" +
                                        "${FormatUtils.convertDateFormat(bean.endTime, "yyyy.MM.dd")}"
                        )
                        .setText(R.id.tv_desc, bean.couponName)
                        .setText(R.id.tv_desc_detail, bean.desc)
                        .setGone(R.id.tv_desc_detail, bean.descChekced)
                        .addOnClickListener(R.id.tv_get)
                // Flips the description expansion on the bean itself, so the state survives
                // rebinding. It reads adapterPosition when clicked rather than the position at
                // bind time, so it still redraws the right row after items move.
                val descListener: (View) -> Unit = {
                    bean.descChekced = !bean.descChekced
                    notifyItemChanged(helper.adapterPosition)
                }
                // The title and the arrow icon share one listener, so tapping either one expands
                // or collapses the description.
                helper.getView<View>(R.id.tv_desc).setOnClickListener(descListener)
                helper.getView<View>(R.id.iv_desc).setOnClickListener(descListener)
            }
        }
    }

    // Maps an item to its view type: group, coupon or divider.
    private class ItemTypeResolver private constructor() : (Any?) -> Int {

        /**
         * Any object that is neither a group nor a coupon maps to ITEM_NONE and gets the divider layout.
         */
        override fun invoke(item: Any?) = ITEM_NONE.takeIf { item !is CouponGroupBean && item !is CouponBean }
                ?: ITEM_GROUP.takeIf { item is CouponGroupBean }
                ?: ITEM_ITEM.takeIf { item is CouponBean } ?: ITEM_NONE

        /**
         * One shared instance serves as the type delegate, since the resolver holds no state.
         */
        companion object {
            val instance = ItemTypeResolver()
        }
    }

    companion object {
        /**
         * View type ids used both by ItemTypeResolver and by the layout registration in init.
         */
        const val ITEM_NONE = 0
        const val ITEM_GROUP = 1
        const val ITEM_ITEM = 2
    }
}
