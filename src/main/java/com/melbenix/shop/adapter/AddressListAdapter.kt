/*
 * Lists saved addresses with consignee, phone and full address, and shows the default one through
 * the selected state of layout_default. Clicks on the default toggle, edit and delete are
 * registered as child clicks for the host to handle. The delete button shows only in pick mode.
 */
package com.melbenix.shop.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.AddressBean
import app.prefs.setSelected

class AddressListAdapter(private val pickMode: Boolean) : BaseRecyclerAdapter<AddressBean>(R.layout.item_address_list) {

    /**
     * At most one address ends up default, and check=false clears them all; for example,
     * setDefault(2, false) leaves every isDefault false.
     */
    fun setDefault(position: Int, check: Boolean) {
        data.forEachIndexed { index, addressBean ->
            addressBean.isDefault = index == position && check
        }
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: AddressBean) {
        helper.setText(R.id.tv_name, item.consignee)
            .setText(R.id.tv_phone, item.phone)
            .setText(R.id.tv_address_content, item.fullAddress)
            .setSelected(R.id.layout_default, item.isDefault)
            .addOnClickListener(R.id.layout_default)
            .addOnClickListener(R.id.tv_edit)
            .addOnClickListener(R.id.tv_delete)
            .setGone(R.id.tv_delete, !pickMode)
    }
}
