/*
 * Shows a paged two-column grid of goods for a keyword, a category or the recommended list, with
 * sort tabs and a filter drawer. Each sort tap, filter confirm or filter reset updates shared
 * state (currentSort, the price bounds, the filter adapter's selections) and then calls getData
 * for page 1, which replaces the list. The goods adapter's load-more listener calls getData with
 * its defaults to append the next page. Every request reads all of that state, so it must be set
 * before getData runs. Filter groups are fetched once, when the view is ready.
 */
package com.melbenix.shop.ui.activity.search

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsFilterAdapter
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumOrderBy
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeNoToast
import app.toast.KeyboardUtil
import kotlinx.android.synthetic.main.activity_search_result.*

/**
 * 搜索结果展示
 */
class SearchResultActivity : BaseActivity() {
    // Extras are read lazily from mBundle. start only puts keyword and categoryId when they are
    // non-empty, so an absent one reads as null.
    private val categoryId by lazy { mBundle?.getString("categoryId") }
    private val keyword by lazy { mBundle?.getString("keyword") }
    private val isRecommend by lazy { mBundle?.getBoolean("isRecommend", false) ?: false }
    // Last page number confirmed by the server; 0 until the first response arrives.
    private var pageIndex = 0
    @Sort
    private var currentSort = SORT_DEFAULT
    private var retailPriceLower: String? = null
    private var retailPriceUpper: String? = null
    // The order must match SORT_DEFAULT through SORT_PRICE (0 to 3), because sortBy compares each
    // index with the sort type. Index 3 is the price tab and is cast to CheckedTextView.
    private val tvSorts by lazy {
        arrayOf<TextView>(
            findViewById(R.id.tv_default),
            findViewById(R.id.tv_sales),
            findViewById(R.id.tv_new),
            findViewById<CheckedTextView>(R.id.tv_price)
        )
    }
    private val adapterGoods = GoodsGridAdapter(this)
    private val adapterFilter = GoodsFilterAdapter()

    override fun getLayoutId() = R.layout.activity_search_result
    override fun onViewReady() {
        super.onViewReady()
        topBar?.setSearchText(mBundle?.getString("keyword"))
        rv.layoutManager = GridLayoutManager(mContext, 2)
        rv.adapter = adapterGoods
        adapterGoods.setOnLoadMoreListener(
            BaseQuickAdapter.RequestLoadMoreListener {
                getData()
            }, rv
        )
        adapterGoods.setEmptyView(EmptyHelper.getSearchResultEmptyView(mContext, rv))
        // Keeps the empty placeholder hidden until the first response arrives, so it does not show
        // before any data has loaded.
        adapterGoods.isUseEmpty(false)
        rv_filter.layoutManager = GridLayoutManager(mContext, 3)
        // Animations are turned off, so expandAll and selection changes redraw the filter grid at
        // once.
        rv_filter.setAnimation(null)
        rv_filter.itemAnimator = null
        rv_filter.adapter = adapterFilter
        // First load: page 1 with a loading indicator.
        getData(false, true)
        getGoodsFilterData()
        // Swipe gestures cannot open the drawer; only the top bar's right text action opens it, in
        // code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // currentSort is already SORT_DEFAULT, so this only highlights the default tab and sends
        // no second request.
        sortBy(SORT_DEFAULT)
        tv_default.setOnClickListener(this)
        tv_sales.setOnClickListener(this)
        tv_new.setOnClickListener(this)
        fl_price.setOnClickListener(this)
        btn_rest.setOnClickListener(this)
        btn_confirm.setOnClickListener(this)
    }

    private fun getData(loadMore: Boolean = true, needLoading: Boolean = false) {
        // pageIndex holds the last loaded page, so the request is for the next one. A fresh load
        // asks for page 1. The response's currentPage replaces it, and a null response keeps the
        // old value.
        NetworkManager.goodsApi().getGoodsList(
            if (loadMore) pageIndex + 1 else 1,
            when (currentSort) {
                // Price direction is a separate parameter: DOWN sends 0 and UP sends 1. Every
                // other sort sends null.
                SORT_PRICE_DOWN -> 0
                SORT_PRICE_UP -> 1
                else -> null
            },
            if (isRecommend) 1 else null,
            adapterFilter.getSelectedBrandId(),
            categoryId,
            keyword.takeIf { categoryId.isNullOrEmpty() && !isRecommend },
            sortForApi,
            adapterFilter.getSelectedPromotesId(),
            retailPriceLower,
            retailPriceUpper
        )
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(mContext, needLoading, success = {
                pageIndex = it?.currentPage ?: pageIndex
                if (loadMore) {
                    adapterGoods.addData(it?.list ?: emptyList())
                } else {
                    adapterGoods.setNewData(it?.list)
                    // Jumps back to the top only when the replacement list has items.
                    if (!it?.list.isNullOrEmpty()) {
                        rv.scrollToPosition(0)
                    }
                }
                if (it?.hasNext() == true) {
                    // Load-more stays enabled only while the response reports another page; a null
                    // response ends it.
                    adapterGoods.loadMoreComplete()
                } else {
                    adapterGoods.loadMoreEnd()
                }
                adapterGoods.isUseEmpty(true)
            }, end = {
                if (!it && loadMore) {
                    // Only a load-more request whose end callback reports false is marked as
                    // failed; fresh loads skip this.
                    adapterGoods.loadMoreFail()
                }
            })
    }

    private fun getGoodsFilterData() {
        // Runs once, with no toast on error. expandAll opens every group after the data is set.
        NetworkManager.commonApi().getGoodsFilter()
            .compose(getObservableTransformer())
            .subscribeNoToast(false, success = {
                adapterFilter.setNewData(it?.listFilterGroup())
                adapterFilter.expandAll()
            })
    }


    /**
     * 排序切换
     */
    private fun sortBy(type: Int) {
        tvSorts.forEachIndexed { index, tv ->
            tv.isSelected = index == type
        }
        when {
            // Tapping the tab that is already active does nothing. Switching away from price
            // clears the price tab's checked state.
            type != SORT_PRICE && currentSort != type -> {
                currentSort = type
                (tvSorts[3] as CheckedTextView).isChecked = false
                getData(false, false)
            }
            type == SORT_PRICE -> { //两个价格排序
                // Price taps alternate. From any other sort, the first tap sets UP (sends 1,
                // unchecked), the next sets DOWN (sends 0, checked), and the one after that sets
                // UP again.
                if (currentSort != SORT_PRICE_UP) { //升序
                    currentSort = SORT_PRICE_UP
                    (tvSorts[3] as CheckedTextView).isChecked = false
                } else { //降序
                    currentSort = SORT_PRICE_DOWN
                    (tvSorts[3] as CheckedTextView).isChecked = true
                }
                getData(false, false)
            }
        }
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        when (action) {
            TopBar.Action.ACTION_RIGHT_TEXT -> {
                // Guarded so a second tap does not re-open a drawer that is already open.
                if (!drawer.isDrawerOpen(ll_filter)) {
                    drawer.openDrawer(ll_filter)
                }
            }
            TopBar.Action.ACTION_CLEAN -> SearchActivity.start(mContext)
            TopBar.Action.ACTION_TV_SEARCH -> {
                SearchActivity.start(mContext, topBar?.getSearchText())
            }
            else -> {
                super.doOnTopBarAction(bar, action)
            }
        }
    }

    @IntDef(
        SORT_DEFAULT, SORT_SALES, SORT_NEW, SORT_PRICE,
        SORT_PRICE_UP, SORT_PRICE_DOWN
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class Sort

    // All price states map to the retail-price order; the direction travels in the separate
    // parameter built in getData.
    private val sortForApi: Int?
        get() = when (currentSort) {
            SORT_DEFAULT -> EnumOrderBy.OB_COMPOSITE
            SORT_SALES -> EnumOrderBy.OB_SALES
            SORT_NEW -> EnumOrderBy.OB_CREATED_TIME
            SORT_PRICE, SORT_PRICE_UP, SORT_PRICE_DOWN -> EnumOrderBy.OB_RETAIL_PRICE
            else -> null
        }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_default -> sortBy(SORT_DEFAULT)
            R.id.tv_sales -> sortBy(SORT_SALES)
            R.id.tv_new -> sortBy(SORT_NEW)
            R.id.fl_price -> sortBy(SORT_PRICE)
            // Clears the price bounds and the brand and promotion selections, reloads page 1, then
            // closes the drawer.
            R.id.btn_rest -> {
                retailPriceLower = null; retailPriceUpper = null
                adapterFilter.resetSelected()
                getData(false, false)
                drawer.closeDrawers()
            }
            R.id.btn_confirm -> {
                KeyboardUtil.hideKeyboard(this)
                // The raw field text is used, so an empty field is sent as an empty string, not
                // null.
                retailPriceLower = et_price_min.text.toString()
                retailPriceUpper = et_price_max.text.toString()
                getData(false, false)
                drawer.closeDrawers()
            }
        }
    }

    companion object {
        const val SORT_DEFAULT = 0
        const val SORT_SALES = 1
        const val SORT_NEW = 2
        const val SORT_PRICE = 3
        const val SORT_PRICE_UP = 31
        const val SORT_PRICE_DOWN = 32

        /**
         * isRecommend is always put. keyword and categoryId are left out when null or empty, so
         * the activity reads them as null.
         */
        fun start(context: Context, keyword: String?, categoryId: String? = null,
                  isRecommend: Boolean = false) {
            context.startActivity(Intent(context, SearchResultActivity::class.java)
                .putExtra("isRecommend", isRecommend)
                .apply {
                    if (!keyword.isNullOrEmpty()) {
                        putExtra("keyword", keyword)
                    }
                    if (!categoryId.isNullOrEmpty()) {
                        putExtra("categoryId", categoryId)
                    }
                })
        }
    }
}
