/*
 * Represents goods the user may return. create builds it from order-detail goods, and it is passed
 * between screens as a Parcelable. writeToParcel and CREATOR must keep the same order, nine
 * strings and then checked as an int, or the fields shift on read.
 */
package com.melbenix.shop.bean

import android.os.Parcel
import android.os.Parcelable
import com.melbenix.shop.base.Base
import java.math.BigDecimal

/**
 * 可退货商品; quantity is the refundable quantity, num the chosen one (the stepper starts at 1)
 */
class SelectRefundGoodsBean(
    var productId: String? = null,
    var specId: String? = null,
    var name: String? = null,
    var image: String? = null,
    var specName: String? = null,
    var unitPrice: String? = null,
    var price: String? = null,
    var quantity: String? = null,
    var num: String? = "1"
) : Base(), Parcelable {
    var checked = false

    fun calculateTotalMoney(): BigDecimal {
        // num is used first, then quantity, then zero. A unitPrice of 12.50 with num 2 gives
        // 25.00. A non-numeric string makes BigDecimal throw NumberFormatException.
        return BigDecimal(unitPrice ?: "0").multiply(BigDecimal(num ?: quantity ?: "0"))
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(specId)
        dest.writeString(name)
        dest.writeString(image)
        dest.writeString(specName)
        dest.writeString(unitPrice)
        dest.writeString(price)
        dest.writeString(quantity)
        dest.writeString(num)
        dest.writeInt(if (checked) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        fun create(goods: OrderDetailGoodsBean): SelectRefundGoodsBean {
            // Both quantity and num start at the detail's quantity, or orderQuantity when quantity
            // is null, so every refundable unit starts out chosen.
            return SelectRefundGoodsBean(
                goods.productId, goods.specId, goods.name, goods.image, goods.specName,
                goods.unitPrice, goods.price, goods.quantity ?: goods.orderQuantity, goods.quantity ?: goods.orderQuantity
            )
        }

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<SelectRefundGoodsBean> {
            override fun createFromParcel(source: Parcel): SelectRefundGoodsBean {
                return SelectRefundGoodsBean(
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString()
                ).apply { checked = source.readInt() == 1 }
            }

            override fun newArray(size: Int): Array<SelectRefundGoodsBean?> = arrayOfNulls(size)
        }
    }
}
