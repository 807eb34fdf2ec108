/*
 * A single-choice list of regions. Tapping a row checks it, unchecks every other row, hands the
 * chosen bean to onCheckedListener and redraws the list.
 */
package com.melbenix.shop.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.AddressRegionBean

class AddressRegionPickerAdapter(var onCheckedListener: ((bean: AddressRegionBean) -> Unit)? = null) : BaseRecyclerAdapter<AddressRegionBean>(R.layout.item_address_region_picker) {

    /**
     * A position outside the list, such as -1 from a row being removed, unchecks every row and
     * never calls the listener.
     */
    fun check(position: Int) {
        data.forEachIndexed { index, addressRegionBean ->
            addressRegionBean.checked = index == position
            if (index == position)
                onCheckedListener?.invoke(addressRegionBean)
        }
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: AddressRegionBean) {
        val textView = helper.itemView as TextView
        textView.isSelected = item.checked
        textView.text = item.name
        textView.setOnClickListener { check(helper.adapterPosition) }
    }
}
