/*
 * Binds each goods bean to a search-result cell, or to the national cell when the national flag
 * chooses that layout at construction. Tapping the cell opens the goods detail screen. The cart
 * icon runs an add-to-cart request for one unit behind a login check. That request runs on IO,
 * delivers its result on the main thread and is disposed with the owner's lifecycle. On a result,
 * the optional callback fires and then the response message is toasted. In national mode the cell
 * also shows the selling country and its flag.
 */
package com.melbenix.shop.adapter.goods

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.GoodsBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.autoDispose
import app.prefs.observeOnMain
import app.prefs.subscribeDefWithResult
import app.prefs.subscribeOnIO
import app.toast.ToastUtils
import app.image.glide.ImageRequests

/**
 * 搜索列表
 */

class GoodsGridAdapter(
        private val owner: LifecycleOwner,
        private val national: Boolean = false,
        private val onAddCartSuccess: (() -> Unit)? = null
) : BaseRecyclerAdapter<GoodsBean>(
        if (national) R.layout.item_national_may_like else R.layout.item_search_result
) {
    override fun convert(helper: BaseViewHolder, item: GoodsBean) {
        //商品标题
        helper.setText(R.id.tv_name, item.name)
                .setText(R.id.tv_price, FormatUtils.formatPrice(item.retailPrice))
                .setText(R.id.tv_extra, item.labels)
                .setGone(R.id.tv_extra, !item.labels.isNullOrEmpty())
                .itemView.setOnClickListener {
                    GoodsDetailActivity.start(mContext, item.id)
                }

        //加入购物车
        helper.getView<View>(R.id.iv_add_cart)
                .setOnClickListener {
                    LoginActivity.checkLoginAction(mContext) {
                        // Quantity is fixed at 1 and the item's specId picks the variant.
                        NetworkManager.cartApi()
                                .addToCart(item.id, item.specId, 1)
                                .observeOnMain()
                                .subscribeOnIO()
                                .autoDispose(owner)
                                .subscribeDefWithResult(mContext) { _, response ->
                                    onAddCartSuccess?.invoke()
                                    ToastUtils.showToast(response?.errorMessage)
                                }
                    }
                }

        val target = helper.getView<ImageView>(R.id.iv_pic)
        // A cell without an image view is skipped rather than failing.
        target?.let { ImageRequests.with(it).load(item.image).into(it) }

        if (national) {
            //国家
            helper.setText(R.id.tv_sell_country, item.displayCountryName)
                    .setGone(R.id.tv_sell_country, !item.displayCountryName.isNullOrEmpty())
                    .setGone(R.id.iv_flag, !item.countryLogo.isNullOrEmpty())
            val flag = helper.getView<ImageView>(R.id.iv_flag)
            flag?.let { ImageRequests.with(it).load(item.countryLogo).into(it) }
        }
    }
}
