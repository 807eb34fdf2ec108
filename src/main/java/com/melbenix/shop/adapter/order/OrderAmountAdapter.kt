/*
 * Binds one fee row per OrderAmountBean, showing the fee name, the formatted price and a price
 * color chosen from its sign. A note icon is visible only when the bean has a description. Tapping
 * the name or the icon opens NoteBottomSheetDialog with that description. When the bean also has a
 * url, a clickable line is appended that passes the url to JumpProtocolHelper.
 */
package com.melbenix.shop.adapter.order

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.OrderAmountBean
import com.melbenix.shop.ui.dialog.NoteBottomSheetDialog

import app.prefs.FormatUtils
import app.prefs.JumpProtocolHelper

/**
 * 支付金额适配器
 */
class OrderAmountAdapter(layoutRes: Int = R.layout.item_order_amont) :
    BaseRecyclerAdapter<OrderAmountBean>(layoutRes) {

    /**
     * 支付金额的字体颜色
     */
    private fun getMoneyTextColor(bean: OrderAmountBean): Int {
        // Any "-" in feePrice selects the fixed highlight color, so "-5.00" is highlighted. "5.00"
        // or a null feePrice (the safe call yields null, not true) falls back to text_primary.
        return if (bean.feePrice?.contains("-") == true) {
            Color.parseColor("#F31616")
        } else {
            ContextCompat.getColor(mContext, R.color.text_primary)
        }
    }

    override fun convert(helper: BaseViewHolder, item: OrderAmountBean) {
        helper.setText(R.id.tv_name, item.feeName)
            .setText(R.id.tv_price, FormatUtils.formatPrice(item.feePrice))
            .setTextColor(R.id.tv_price, getMoneyTextColor(item))
            .setGone(R.id.iv_note, item.hasDesc())
        // One listener serves both views and is replaced on every bind, so a recycled row opens
        // the current item's note; without a description the tap does nothing.
        val action: (View) -> Unit = {
            if (item.hasDesc()) {
                val desc = if (item.url.isNullOrEmpty()) {
                    SpannableString(item.desc.toString())
                } else {
                    // For desc "Fee" the message is 3 + 2 + 9 = 14 characters, so the span below
                    // covers indices 5 to 14, exactly the appended line.
                    val msg = "${item.desc}\n\n点击此处，查看规则"
                    SpannableString(msg).apply {
                        // the last 9 characters form the clickable rule link
                        setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                JumpProtocolHelper.jump(mContext, item.url)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                // super applies the default link styling first; only the color is
                                // overridden afterwards, so the underline set by ClickableSpan
                                // stays.
                                ds.color = Color.parseColor("#1F7CFA")
                            }
                        }, length - 9, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }

                NoteBottomSheetDialog(mContext, item.feeName, desc).show()
            }
        }
        helper.getView<View>(R.id.tv_name).setOnClickListener(action)
        helper.getView<View>(R.id.iv_note).setOnClickListener(action)
    }

}
