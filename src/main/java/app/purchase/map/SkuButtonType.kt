/*
 * Each constant pairs a numeric code, a button label and a layout resource for the SKU popup.
 * createView inflates that layout and writes the label only when its root view is a TextView.
 */
package app.purchase.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.melbenix.shop.R

/**
 * Description:  sku pop window 多种不同按钮
 */
enum class SkuButtonType(val code: Int, private val label: String, private val layoutId: Int) {
    ADD_TO_CART(1, "加入购物车", R.layout.sku_button_black),
    BUY_NOW(2, "立即购买", R.layout.sku_button_orange),
    BUY_ALONE(3, "单独购买", R.layout.sku_button_alone),
    OPEN_GROUP(4, "开团", R.layout.sku_button_group),
    JOIN_GROUP(4, "参团", R.layout.sku_button_group);

    /**
     * Inflated with no parent, so the root's layout_* attributes are not applied until the caller
     * adds the view to a container.
     */
    fun createView(context: Context): View {
        return LayoutInflater.from(context).inflate(layoutId, null).apply {
            if (this is TextView) {
                text = label
            }
        }
    }
}
