/*
 * Shows the shopping cart above a "may like" grid, where the user can check items, change
 * quantities, delete items or move them to favorites, and start checkout. getCartData fetches the
 * cart detail and hands it to setCartData. setCartData fills both adapters, then calls setEditMode
 * and onCartGoodsCheckedChange so the bottom bars, counts and total match the adapter. Single-row
 * actions change the adapter locally, while batch actions re-fetch the whole cart through the
 * mapper objects. The fragment can be hosted in CartActivity or used as a tab, and it branches on
 * the host for the top bar and navigation.
 */
package com.melbenix.shop.ui.fragment

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.ScreenUtil
import app.toast.ToastUtils
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.adapter.CartAdapter
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.CartDataBean
import com.melbenix.shop.ui.activity.CartActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.fragment_cart.*

class CartFragment : BaseFragment() {


    // On a quantity change, totals are recomputed from the adapter right away, then the new
    // quantity is sent to the server. The success block is empty, so the list is not reloaded from
    // the response.
    private val adapterCart = CartAdapter { data, num, _ ->
                        onCartGoodsCheckedChange()

            NetworkManager.cartApi().adjustQuantity(data.id, num)
                .compose(getObservableTransformer())
                .subscribeDef(mContext, false) {
                }

        }
    // Whenever the grid adapter invokes this callback, the cart is reloaded without a loading
    // indicator.
    private val adapterMayLike = GoodsGridAdapter(this) {
            getCartData(false)
        }

    companion object {

        fun newInstance() = CartFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_cart
    }

    override fun onViewReady() {
        super.onViewReady()

        rv_cart.layoutManager = LinearLayoutManager(mContext)
        rv_cart.isNestedScrollingEnabled = false
        rv_cart.adapter = adapterCart
        // With no item animator, notifyItemChanged after a check toggle redraws the row in place
        // without a change animation.
        rv_cart.itemAnimator = null
        rv_cart.animation = null
        // The empty view's button goes home. From CartActivity it opens MainActivity; otherwise
        // the fragment already sits in MainActivity and only switches to the home tab.
        adapterCart.setEmptyView(EmptyHelper.getCartEmptyView(mContext, rv_cart) {
           if(activity is CartActivity){
               MainActivity.open(mContext)
           }else{
               MainActivity.switchTab(MainActivity.TAB_INDEX_HOME)
           }
        })

        rv_may_like.layoutManager = GridLayoutManager(mContext,2)
        rv_may_like.isNestedScrollingEnabled = false
        rv_may_like.adapter = adapterMayLike
        rv_may_like.itemAnimator = null
        rv_may_like.animation = null

        adapterCart.doOnChildItemClick { adapter, data, view, pos ->
            when(view.id){
                R.id.iv_check ->{
                    // Toggling a check is local only; nothing is sent to the server, and the
                    // counts and total are refreshed afterwards.
                    data.checked = !data.checked
                    adapter.notifyItemChanged(pos)
                    onCartGoodsCheckedChange()
                }
                R.id.tv_delete ->{
                    // Deleting one row calls the server, then in the result callback shows the
                    // response message and removes just that row from the adapter instead of
                    // reloading the cart.
                    NetworkManager.cartApi().remove(data.id)
                        .compose(getObservableTransformer())
                        .subscribeDefWithResult<Any>(mContext, false){_,response->
                            ToastUtils.showToast(response?.errorMessage)
                            adapter.remove(data)
                            onCartGoodsCheckedChange()
                        }
                }
                R.id.tv_favorite ->{
                    // Same flow as single delete: after the move, the row leaves the cart list
                    // locally.
                    NetworkManager.cartApi().moveToFavorite(data.id)
                        .compose(getObservableTransformer())
                        .subscribeDefWithResult<Any>(mContext, false){_,response->
                            ToastUtils.showToast(response?.errorMessage)
                            adapter.remove(data)
                            onCartGoodsCheckedChange()
                        }
                }
            }
        }


        // In CartActivity the bar gets a back icon and no top padding. As a tab it is padded by
        // the status-bar height so its content sits below the status bar.
        if(activity is CartActivity){
            topbar.setActionIcons(R.mipmap.nav_btn_back)
            topbar?.let { it.setPadding( it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
        }else{
            topbar?.let { it.setPadding( it.paddingLeft, ScreenUtil.getStatusBarHeight(mContext), it.paddingRight, it.paddingBottom) }
        }

        topbar.doOnActionClicked { _, _, action ->
            when(action){
                TopBar.Action.ACTION_LEFT ->{
                    // The back action only finishes the host when it is CartActivity; as a tab it
                    // does nothing.
                    if(activity is CartActivity){
                        activity?.finish()
                    }
                }
                TopBar.Action.ACTION_RIGHT ->{
                    MessageCenterActivity.start(mContext)
                }
                TopBar.Action.ACTION_RIGHT_TEXT ->{
                    // Flips between normal and edit mode, which swaps the bottom bars and the
                    // right-hand label.
                    setEditMode(!adapterCart.isEditMode())
                }
                else -> {}
            }
        }

        tv_favorite.setOnClickListener(this)
        tv_delete.setOnClickListener(this)
        tv_order.setOnClickListener(this)
        tv_select_all_edit.setOnClickListener(this)
        tv_select_all.setOnClickListener(this)
        tv_load_more_fail.setOnClickListener(this)

        // First load runs without a loading dialog; onResume reloads again, so returning to the
        // screen refetches server data.
        getCartData(false)
    }

    override fun onResume() {
        super.onResume()
        getCartData(false)
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        when(v?.id){
            R.id.tv_favorite ->{
                // Batch actions work on the checked ids; with none checked the user is warned and
                // no request is made.
                val ids = adapterCart.checkedCartItemIds
                if(ids.isEmpty()){
                    ToastUtils.showToast("请先选择至少一个商品")
                    return
                }

                // CartRefetchMapper drops the move response and chains a full cart fetch, so the
                // list is rebuilt from server state with the loading dialog shown.
                NetworkManager.cartApi().moveToFavorite(ids)
                    .flatMap(CartRefetchMapper)
                    .compose(getObservableTransformer())
                    .subscribeDef(mContext, true){
                        setCartData(it)
                    }

            }
            R.id.tv_delete ->{
                val ids = adapterCart.checkedCartItemIds
                if(ids.isEmpty()){
                    ToastUtils.showToast("请先选择至少一个商品")
                    return
                }

                // Same chain as the batch move, through CartReloadMapper.
                NetworkManager.cartApi().remove(ids)
                    .flatMap(CartReloadMapper)
                    .compose(getObservableTransformer())
                    .subscribeDef(mContext, true){
                        setCartData(it)
                    }

            }
            R.id.tv_order ->{
                if(adapterCart.checkedCount > 0){
                    ConfirmOrderActivity.start(mContext, adapterCart.checkedProductInfo)
                }else{
                    ToastUtils.showToast("请先选择至少一个商品")
                }
            }
            R.id.tv_select_all_edit,R.id.tv_select_all ->{
                // Select-all is a toggle: if every item is already checked, all are unchecked;
                // otherwise all are checked.
                adapterCart.checkAll(!adapterCart.isCheckAll)
                onCartGoodsCheckedChange()
            }
        }
    }

    private fun setEditMode(editMode: Boolean) {
        adapterCart.setEditMode(editMode)
        topbar.setRightActionText(if(editMode) "完成" else "编辑")
        ll_edit.visibility = if(editMode)  View.VISIBLE else View.GONE
        // The checkout bar shows only outside edit mode and when the cart has items. For example,
        // leaving edit mode on an empty cart keeps it hidden.
        ll_order.visibility = if(editMode || adapterCart.data.isEmpty())  View.GONE else View.VISIBLE
    }

    private fun setCartData(data: CartDataBean?) {
        adapterCart.setNewData(data?.products)
        // Null data clears both lists. The "may like" header and end footer follow whether
        // favorites is non-empty, and the fail and loading footers are hidden.
        ll_order.visibility = if(data?.products.isNullOrEmpty()) View.GONE else View.VISIBLE
        val viewVisible =  if(data?.favorites.isNullOrEmpty())  View.GONE else View.VISIBLE
        tv_may_like?.visibility = viewVisible
        tv_load_more_end?.visibility = viewVisible
        tv_load_more_fail?.visibility = View.GONE
        ll_load_more_loading?.visibility = View.GONE

        adapterMayLike.setNewData(data?.favorites)
        // Re-applies the current edit mode so the bars reflect the new item count, then refreshes
        // counts and total.
        setEditMode(adapterCart.isEditMode())
        onCartGoodsCheckedChange()
    }

    @SuppressLint("SetTextI18n")
    private fun onCartGoodsCheckedChange(){
        val checkedCount = adapterCart.checkedCount
        val checkAll = adapterCart.isCheckAll
        tv_select_all.isSelected = checkAll
        tv_select_all_edit.isSelected = checkAll
        tv_order.text = "结算(${checkedCount})"
        tv_delete.text = "删除(${checkedCount})"
        tv_total_tip.visibility = if(checkedCount > 0) View.VISIBLE else View.GONE
        tv_total.text = "合计：${adapterCart.checkedTotalMoney}"
    }

    private fun getCartData(loading: Boolean) {
        // Only logged-in users fetch the cart. Otherwise both lists are emptied locally and the
        // header and footers hidden, with no request.
        if(MelbenixApplication.isLogin()){
            NetworkManager.cartApi().getCartDetail()
                .compose(getObservableTransformer())
                .subscribeDef(mContext, showLoading = loading){
                    setCartData(it)
                }
        }else{
            adapterCart.setNewData(null)
            adapterMayLike.setNewData(null)
            tv_may_like.visibility = View.GONE
            tv_load_more_end?.visibility = View.GONE
            tv_load_more_fail?.visibility = View.GONE
            ll_load_more_loading?.visibility = View.GONE
        }

    }
}
