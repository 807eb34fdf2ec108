/*
 * Category screen that shows a vertical list of top-level categories beside a three-column grid of
 * the checked category's children, with an ad banner above them. onViewReady sets up both
 * RecyclerViews and their adapters first, then getData starts two independent requests, one for
 * the categories and one for the ad. When the data arrives the first category is checked, and a
 * click on another category swaps the grid's data to that category's children.
 */
package com.melbenix.shop.ui.fragment

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.prefs.subscribeDef
import app.prefs.subscribeViewLoading
import app.toast.ScreenUtil
import com.melbenix.shop.R
import com.melbenix.shop.adapter.category.CategoryDetailAdapter
import com.melbenix.shop.adapter.category.CategoryNameAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.EnumAdPositionType
import com.melbenix.shop.ui.activity.search.SearchActivity
import com.melbenix.shop.view.AdView
import com.melbenix.shop.view.TopBar

/**
 * 分类
 */
class CategoryFragment : BaseFragment() {
    companion object {
        fun newInstance(): CategoryFragment {
            return CategoryFragment()
        }
    }

    /**
     * Both adapters are created once with the fragment. adapterCategory holds the top-level list,
     * and adapterDetail holds only the children of the checked category.
     */
    private val adapterCategory = CategoryNameAdapter()
    private val adapterDetail = CategoryDetailAdapter()

    private fun getData() {
        NetworkManager.categoryApi().listCategories()
            .compose(getObservableTransformer())
            .subscribeViewLoading(
                requireView().findViewById<FrameLayout>(R.id.layout_loading)
            ) {
                adapterCategory.setNewData(it)

                // Only a non-empty result fills the grid and checks index 0. An empty or null list
                // leaves the grid as it was.
                if (!it.isNullOrEmpty()) {
                    adapterDetail.setNewData(it[0].children)
                    adapterDetail.expandAll()

                    adapterCategory.check(0)
                }
            }

        // This request does not wait on the category request, so the banner and the lists may fill
        // in either order.
        NetworkManager.adApi().get(EnumAdPositionType.APT_PRODUCT_CATEGORY_TOP)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
                requireView().findViewById<AdView>(R.id.ad_view).setBanners(it)
            }
    }

    override fun onViewReady() {
        super.onViewReady()
        // 顶部留出状态栏高度
        requireView().findViewById<TopBar>(R.id.topbar)?.let {
            // Only the top padding changes, to the status bar height, and the other three paddings
            // are kept.
            it.setPadding(it.paddingLeft, ScreenUtil.getStatusBarHeight(mContext), it.paddingRight, it.paddingBottom)
        }

        requireView().findViewById<TopBar>(R.id.topbar).doOnActionClicked { _, _, _ ->
            SearchActivity.start(mContext)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_category).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rv_category).adapter = adapterCategory
        // With no item animator, the redraws after a change of checked category appear at once
        // without change animations.
        requireView().findViewById<RecyclerView>(R.id.rv_category).animation = null
        requireView().findViewById<RecyclerView>(R.id.rv_category).itemAnimator = null

        adapterCategory.doOnItemClick { _, bean, _, position: Int ->
            adapterCategory.check(position)

            // The checked row is scrolled into view, and the grid's data is then replaced with
            // that category's children.
            requireView().findViewById<RecyclerView>(R.id.rv_category).scrollToPosition(position)
            adapterDetail.setNewData(bean.children)
            adapterDetail.expandAll()
            // The grid returns to the top so the new category starts at its first child rather
            // than at the previous scroll offset.
            requireView().findViewById<RecyclerView>(R.id.rv_detail).scrollToPosition(0)
        }

        // Three children are shown per row.
        requireView().findViewById<RecyclerView>(R.id.rv_detail).layoutManager = GridLayoutManager(mContext, 3)
        requireView().findViewById<RecyclerView>(R.id.rv_detail).adapter = adapterDetail
        requireView().findViewById<RecyclerView>(R.id.rv_detail).animation = null
        requireView().findViewById<RecyclerView>(R.id.rv_detail).itemAnimator = null

        // The loading layout is hidden here, and the same layout is then handed to
        // subscribeViewLoading in getData.
        requireView().findViewById<FrameLayout>(R.id.layout_loading).visibility = View.GONE
        // This runs after both adapters are attached, so the results land in lists that are
        // already bound; the loading view shows until they arrive.
        getData()
    }

    override fun getLayoutId(): Int = R.layout.fragment_category
}
