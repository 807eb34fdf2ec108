/*
 * Builds placeholder views for screens or lists with nothing to show. Each public method inflates
 * a layout against the given parent without attaching it, so the caller decides where the view
 * goes and the parent only supplies layout params. Every variant except the cart one starts from
 * the shared universal layout. It then swaps that layout's hint image and tip text, and either
 * hides the action button or forwards its taps to an optional callback. The cart variant inflates
 * its own layout and only wires the action.
 */
package app.prefs

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melbenix.shop.R

object EmptyHelper {

    fun getCartEmptyView(context: Context, rootView: ViewGroup?, action: ((View) -> Unit)? = null): View {
        // Because attachToRoot is false, rootView may be null, and the returned view is not yet in
        // any hierarchy.
        val layout = LayoutInflater.from(context).inflate(R.layout.empty_cart, rootView, false)
        layout.findViewById<View>(R.id.tv_action).setOnClickListener {
            // With no action given, the button still takes clicks but they do nothing.
            action?.invoke(it)
        }
        return layout
    }

    fun getSearchResultEmptyView(context: Context, rootView: ViewGroup?): View {
        val layout = getUniversalEmptyView(context, rootView)
        // With GONE, the action takes no space, so only the image and tip remain; the coupon, rush
        // and order variants do the same.
        layout.findViewById<View>(R.id.tv_action).visibility = View.GONE
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_search_list)
        layout.findViewById<TextView>(R.id.tv_tip).text = "找不到搜索结果"
        return layout
    }

    fun getMyCouponEmptyView(context: Context, rootView: ViewGroup?): View {
        val layout = getUniversalEmptyView(context, rootView)
        layout.findViewById<View>(R.id.tv_action).visibility = View.GONE
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_coupon)
        layout.findViewById<TextView>(R.id.tv_tip).text = "没有相关的优惠券"
        return layout
    }

    fun getRushListEmptyView(context: Context, rootView: ViewGroup?): View {
        val layout = getUniversalEmptyView(context, rootView)
        layout.findViewById<View>(R.id.tv_action).visibility = View.GONE
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_rush)
        layout.findViewById<TextView>(R.id.tv_tip).text = "小二正在努力上架中"
        return layout
    }

    fun getOrderListEmptyView(context: Context, rootView: ViewGroup?): View {
        val layout = getUniversalEmptyView(context, rootView)
        // Only the order list variant sets a background, and that white overrides whatever the
        // universal layout defines.
        layout.setBackgroundColor(Color.WHITE)
        layout.findViewById<View>(R.id.tv_action).visibility = View.GONE
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_order_list)
        layout.findViewById<TextView>(R.id.tv_tip).text = "没有相关订单"
        return layout
    }

    fun getFavoritesEmptyView(context: Context, rootView: ViewGroup?, action: ((View) -> Unit)? = null): View {
        val layout = getUniversalEmptyView(context, rootView)
        layout.findViewById<View>(R.id.tv_action).setOnClickListener {
            action?.invoke(it)
        }
        // Favorites keeps the layout's own action label, while the clearance and address variants
        // relabel it.
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_favorite)
        layout.findViewById<TextView>(R.id.tv_tip).text = "您还没有收藏心怡的宝贝哦!"
        return layout
    }

    fun getClearanceListEmptyView(context: Context, rootView: ViewGroup?, action: ((View) -> Unit)? = null): View {
        val layout = getUniversalEmptyView(context, rootView)
        // The safe call skips the relabel and listener when no TextView with tv_action is found,
        // instead of failing on null.
        layout.findViewById<TextView>(R.id.tv_action)?.run {
            text = "新增信息"
            setOnClickListener {
                action?.invoke(it)
            }
        }
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_clearance_list)
        layout.findViewById<TextView>(R.id.tv_tip).text = "你还没有添加清关信息"
        return layout
    }

    fun getAddressListEmptyView(context: Context, rootView: ViewGroup?, action: ((View) -> Unit)? = null): View {
        val layout = getUniversalEmptyView(context, rootView)
        layout.findViewById<TextView>(R.id.tv_action)?.run {
            text = "新增地址"
            setOnClickListener {
                action?.invoke(it)
            }
        }
        layout.findViewById<ImageView>(R.id.iv_empty_hint).setImageResource(R.mipmap.empty_address_list)
        layout.findViewById<TextView>(R.id.tv_tip).text = "你还没有添加收货地址!"
        return layout
    }

    /**
     * Each call inflates a fresh view, so a returned placeholder is never shared between callers
     * or screens.
     */
    private fun getUniversalEmptyView(context: Context, rootView: ViewGroup?): View {
        return LayoutInflater.from(context).inflate(R.layout.empty_universal, rootView, false)
    }

}
