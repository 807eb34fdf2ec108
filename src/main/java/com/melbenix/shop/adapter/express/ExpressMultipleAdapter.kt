/*
 * Shows an order's shipments as package headers (ExpressMultipleBean), their goods rows
 * (ExpressMultipleGoodsBean) and dividing lines for anything else. setNewData keeps a copy of the
 * incoming list so that headers can be numbered by their position in it, and convert binds each
 * row by the view type picked in init. Tapping a shipped header, or a goods row under one, opens
 * ExpressDetailActivity with the header's id.
 */
package com.melbenix.shop.adapter.express

import android.widget.ImageView
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.ExpressMultipleBean
import com.melbenix.shop.bean.ExpressMultipleGoodsBean
import com.melbenix.shop.ui.activity.express.ExpressDetailActivity
import kotlin.math.max

class ExpressMultipleAdapter : BaseRecyclerAdapter<Any>(null) {

    companion object {
        const val ITEM_NONE = 0
        const val ITEM_HEADER = 1
        const val ITEM_ITEM = 2
    }

    // copy of the list given to setNewData, used to number the packages
    private var originData: List<Any>? = null

    init {
        // picks the view type from the item's class
        setMultiTypeDelegate { item ->
            when (item) {
                is ExpressMultipleBean -> ITEM_HEADER
                is ExpressMultipleGoodsBean -> ITEM_ITEM
                else -> ITEM_NONE
            }
        }
                .registerItemType(ITEM_HEADER, R.layout.item_express_multiple_header)
                .registerItemType(ITEM_ITEM, R.layout.item_express_multiple_goods)
                .registerItemType(ITEM_NONE, R.layout.view_dividing_line)
    }

    /**
     * The copy is a separate list, so later changes to the adapter's own data do not shift package
     * numbers; a null list leaves originData null.
     */
    override fun setNewData(data: List<Any>?) {
        this.originData = data?.map { it }
        super.setNewData(data)
    }

    override fun convert(holder: BaseViewHolder, item: Any) {
        when (getItemViewType(holder.layoutPosition)) {
            ITEM_HEADER -> {
                item as ExpressMultipleBean
                if (item.hasExpress()) {
                    holder.setText(R.id.tv_package_company, item.courierName)
                            .setText(R.id.tv_package_number, item.trackingNumber)
                            .setText(R.id.tv_index, "包裹${max(originData?.indexOf(item) ?: 0, 0) + 1}")
                } else {
                    holder.setText(R.id.tv_index, "未寄出")
                            .setText(R.id.tv_package_number, null)
                            .setText(R.id.tv_package_company, "请耐心等待发货")
                }
                // The spacer's visibility depends on whether this header is at adapter position 0.
                holder.setGone(R.id.space, holder.layoutPosition != 0)
                        .itemView.setOnClickListener {
                            if (item.hasExpress()) {
                                ExpressDetailActivity.start(mContext, item.id)
                            }
                        }
            }
            ITEM_ITEM -> {
                item as ExpressMultipleGoodsBean
                holder.setText(R.id.tv_goods, item.productName)
                        .setText(R.id.tv_type, item.specName)
                        .getView<ImageView>(R.id.iv_img)
                        ?.let { iv ->
                            ImageRequests.with(iv)
                                    .load(item.productImage)
                                    .into(iv)
                        }
                holder.itemView.setOnClickListener {
                    // Finds the header that owns this goods row; the is-check also rejects a null
                    // or non-header result, and unshipped parents ignore the tap.
                    val parent = getItem(getParentPosition(item))
                    if (parent is ExpressMultipleBean && parent.hasExpress()) {
                        ExpressDetailActivity.start(mContext, parent.id)
                    }
                }
            }
        }
    }
}
