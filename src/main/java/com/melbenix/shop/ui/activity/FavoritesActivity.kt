/*
 * Shows the logged-in user's favorites in a paged list whose rows can be checked and deleted.
 * onViewReady wires the RecyclerView, load-more and row clicks, then requests page 1. getData
 * either replaces or appends adapter data and tracks pageIndex from the server's currentPage.
 * deleteFavorites handles a single row, which it gets with its position, or the adapter's checked
 * ids, which it gets without one, and always leaves edit mode afterwards. The top bar's right
 * action toggles edit mode, and check changes refresh the select-all state and the delete count
 * label.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeDefWithResult
import app.network.NetworkManager
import app.toast.ToastUtils
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.adapter.FavoritesAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.FavoritesBean
import com.melbenix.shop.network.PageListBean
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_favorites.*

class FavoritesActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            // Needs a login: opened at once when logged in, otherwise after logging in.
            LoginActivity.checkLoginJump(context, Intent(context, FavoritesActivity::class.java))
        }
    }

    // Last page number the server reported; it starts at 0, and a load-more asks for pageIndex +
    // 1. If a response has no currentPage, the old value is kept and the same page may be
    // requested again.
    private var pageIndex: Int = 0

    private val adapter = FavoritesAdapter()

    override fun getLayoutId(): Int = R.layout.activity_favorites

    override fun getTopBarId(): Int = R.id.topbar

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        // Without an item animator, notifyItemChanged on a check toggle redraws the row with no
        // change animation.
        rv.itemAnimator = null
        rv.animation = null
        adapter.emptyView =
            EmptyHelper.getFavoritesEmptyView(mContext, rv) { MainActivity.open(mContext) }
        // The empty view stays hidden until page 1 has arrived, so it is not shown while the first
        // request is in flight; the success callback turns it on.
        adapter.isUseEmpty(false)
        // Load-more fetches the next page without a loading indicator.
        adapter.setOnLoadMoreListener({ getData(true, false) }, rv)
        adapter.doOnChildItemClick { adapter, bean, view, position ->
            when (view.id) {
                R.id.iv_check -> {
                    // The check flag lives on the bean itself, so it survives rebinding; after the
                    // redraw, the bottom bar totals are refreshed.
                    bean.checked = !bean.checked
                    adapter.notifyItemChanged(position)
                    onFavoritesGoodsCheckedChange()
                }
                R.id.iv_delete -> {
                    // Passing the position lets deleteFavorites drop just this row instead of
                    // reloading the whole list.
                    deleteFavorites(bean.id, position)
                }
            }
        }
        tv_delete.setOnClickListener(this)
        tv_select_all.setOnClickListener(this)
        tv_remove_invalid.setOnClickListener(this)
        tv_remove_invalid.visibility = View.GONE
        // The first load shows the loading indicator and replaces any existing data.
        getData(false, true)
    }

    private fun getData(loadMore: Boolean, hasLoading: Boolean) {
        // A fresh load asks for page 1 and replaces the list; the counter changes only when a
        // page arrives.
        NetworkManager.favoriteApi().listFavorite(if (loadMore) pageIndex + 1 else 1)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
                mContext,
                hasLoading,
                success = { data: PageListBean<FavoritesBean>? ->
                    pageIndex = data?.currentPage ?: pageIndex
                    if (loadMore) {
                        // A null list appends nothing.
                        adapter.addData(data?.list ?: emptyList())
                    } else {
                        adapter.setNewData(data?.list)
                        adapter.isUseEmpty(true)
                    }
                    if (data?.hasNext() == true) adapter.loadMoreComplete() else adapter.loadMoreEnd()
                },
                end = { success ->
                    if (!success) adapter.loadMoreFail()
                })
    }

    private fun deleteFavorites(productId: String?, position: Int? = null) {
        // A null or empty id, for example with nothing checked, only leaves edit mode and sends no
        // request.
        if (productId.isNullOrEmpty()) {
            setEditMode(false)
            return
        }
        NetworkManager.favoriteApi().deleteFavorite(productId)
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { _, response ->
                // Remove the row locally only if it still holds the deleted product, otherwise reload
                if (position != null) {
                    val item = adapter.getItem(position)
                    // The list may have changed while the request was running, so the id at that
                    // position is compared first to avoid removing the wrong row.
                    if (item?.id == productId) {
                        adapter.remove(position)
                    } else {
                        getData(false, true)
                    }
                } else {
                    getData(false, true)
                }
                setEditMode(false)
                ToastUtils.showToast(response?.errorMessage)
            }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_select_all -> {
                // If every row is already checked, this clears them all; otherwise it checks them
                // all.
                adapter.checkAll(!adapter.isCheckAll())
                onFavoritesGoodsCheckedChange()
            }
            R.id.tv_delete -> {
                val ids = adapter.getCheckedProductIds()
                deleteFavorites(ids)
            }
            R.id.tv_remove_invalid -> {
                ToastUtils.showToast("假装清空失效")
            }
        }
    }

    private fun onFavoritesGoodsCheckedChange() {
        val checked = adapter.getCheckedCount()
        val checkAll = adapter.isCheckAll()
        tv_select_all.isSelected = checkAll
        // The label carries the checked count, so three checked rows show 3 in the parentheses.
        tv_delete.text = "删除($checked)"
    }

    private fun setEditMode(mode: Boolean) {
        adapter.setEditMode(mode)
        topbar.setRightActionText(if (mode) "完成" else "编辑")
        // The edit bar and its divider are only shown in edit mode
        val editBarVisibility = if (mode) View.VISIBLE else View.GONE
        ll_edit.visibility = editBarVisibility
        divider.visibility = editBarVisibility
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            // Flips edit mode; setEditMode also updates the text this action shows.
            TopBar.Action.ACTION_RIGHT_TEXT -> setEditMode(!adapter.isEditMode())
            else -> {}
        }
    }

}
