/*
 * Shows one brand's page: a header with its cover, logo, country and description, above a
 * two-column grid of the brand's goods that pages in on scroll. The goods can be re-sorted from a
 * row of tabs and narrowed in a side drawer. onViewReady wires the views, then starts two
 * independent requests: getBrandData fills the header and stores the share info, and getData fills
 * the grid. sortBy and the scroll pager both go through getData, which shares pageIndex and
 * currentSort with them. An app-bar offset listener fades the top bar from transparent to white as
 * the header collapses.
 */
package com.melbenix.shop.ui.activity.national

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.core.graphics.ColorUtils
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsFilterAdapter
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumOrderBy
import com.melbenix.shop.bean.ShareInfo
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.view.RatioImageView
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import app.image.glide.ImageRequests
import app.toast.ScreenUtil
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

class NationalBrandActivity : BaseActivity() {

    /**
     * Lint-level contract for sortBy: only these six values may be passed, and the annotation is
     * dropped after compilation.
     */
    @IntDef(SORT_DEFAULT, SORT_PRICE_UP, SORT_PRICE_DOWN, SORT_NEW, SORT_PRICE, SORT_SALES)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Sort

    companion object {

        /**
         * The values 0 to 3 must equal the positions of their tabs in tvSorts, because sortBy
         * marks the tab whose index equals the sort; 31 and 32 never match a tab and are only
         * stored in currentSort.
         */
        const val SORT_NEW = 2
        const val SORT_DEFAULT = 0
        const val SORT_PRICE_UP = 31
        const val SORT_PRICE_DOWN = 32
        const val SORT_PRICE = 3
        const val SORT_SALES = 1

        /**
         * Puts brandId under the "brandId" extra, the same key the brandId property reads back; a
         * null id is passed through unchanged.
         */
        fun start(context: Context, brandId: String?) {
            context.startActivity(
                Intent(context, NationalBrandActivity::class.java)
                    .putExtra("brandId", brandId)
            )
        }
    }

    private val brandId: String? by lazy { mBundle?.getString("brandId") }

    /**
     * Order must stay default, sales, new, price to line up with the sort constants; sortBy casts
     * the last entry to CheckedTextView to show the price direction.
     */
    private val tvSorts: Array<TextView> by lazy {
        arrayOf(
            findViewById(R.id.tv_default),
            findViewById(R.id.tv_sales),
            findViewById(R.id.tv_new),
            findViewById<CheckedTextView>(R.id.tv_price)
        )
    }

    /**
     * The share dialog opens only after brand details have supplied shareInfo; before that,
     * tapping the right action does nothing.
     */
    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            TopBar.Action.ACTION_RIGHT -> {
                getShareDialog()?.show()
            }
            else -> {}
        }
    }

    private var shareDialog: ShareDialog? = null
    private var shareInfo: ShareInfo? = null

    /**
     * The dialog is built once from the shareInfo present on the first successful call and then
     * reused, so a later shareInfo does not rebuild it.
     */
    private fun getShareDialog(): ShareDialog? {
        val shareInfo = shareInfo ?: return null
        if (shareDialog == null) shareDialog = ShareDialog.newInstance(this, shareInfo)
        return shareDialog
    }

    private val adapterGoods = GoodsGridAdapter(this, true)
    private val adapterFilter = GoodsFilterAdapter()

    override fun getLayoutId(): Int = R.layout.activity_national_brand
    override fun getTopBarId(): Int = R.id.topbar
    override fun autoStatusBarColor(): Boolean = false

    /**
     * Each field is read with a null-safe call, so a null response sets the texts and title to
     * null instead of failing.
     */
    private fun getBrandData() {
        NetworkManager.nationalApi().getBrandDetail(brandId)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
                shareInfo = it?.shareInfo
                ImageRequests.with(this)
                    .load(it?.coverImage)
                    .into(findViewById<ImageView>(R.id.iv_cover))
                ImageRequests.with(this)
                    .load(it?.logo)
                    .into(findViewById<RatioImageView>(R.id.iv_logo))
                ImageRequests.with(this)
                    .load(it?.countryLogo)
                    .into(findViewById<RatioImageView>(R.id.iv_region))
                findViewById<TextView>(R.id.tv_region).text = it?.countryName
                findViewById<TopBar>(R.id.topbar).setTitle(it?.brandName)
                findViewById<TextView>(R.id.tv_name).text = it?.brandName
                findViewById<TextView>(R.id.tv_brief).text = it?.desc
            }
    }

    private var pageIndex = 0
    /**
     * Holds one of the Sort values; after a price tap it is SORT_PRICE_UP or SORT_PRICE_DOWN,
     * never SORT_PRICE itself.
     */
    private var currentSort = SORT_DEFAULT

    /**
     * The page is 1-based. A refresh requests page 1. When a page arrives, pageIndex follows
     * the server's currentPage, and keeps its old value if the response has none.
     */
    private fun getData(loadMore: Boolean = true, needLoading: Boolean = false) {
        // The second argument is 0 only for price-descending and 1 for every other sort. If a
        // request fails, pageIndex stays unchanged, so a retried load-more asks for the same page
        // again; a failed refresh leaves the adapter as it was.
        NetworkManager.goodsApi()
            .getGoodsList(
                if (loadMore) pageIndex + 1 else 1,
                if (currentSort != SORT_PRICE_DOWN) 1 else 0,
                brandId = brandId,
                orderBy = getSortForApi()
            )
            .compose(
            getObservableTransformer()
        ).subscribeDefWithCallbacks(
            context = mContext,
            showLoading = needLoading,
            success = {
                pageIndex = it?.currentPage ?: pageIndex
                if (loadMore) {
                    adapterGoods.addData(it?.list ?: emptyList())
                } else {
                    // A refresh replaces the list and scrolls to the top only when there are items
                    // to show, so an empty result leaves the scroll position alone.
                    adapterGoods.setNewData(it?.list)
                    if (it?.list?.isNotEmpty() == true) {
                        findViewById<RecyclerView>(R.id.rv).scrollToPosition(0)
                    }
                    adapterFilter.expandAll()
                }
                if (it?.hasNext() == true) {
                    // When hasNext is not true, including a null response, load-more is ended so
                    // the pager stops asking for pages.
                    adapterGoods.loadMoreComplete()
                } else {
                    adapterGoods.loadMoreEnd()
                }
                adapterGoods.isUseEmpty(true)
            },
            end = { ok ->
                if (!ok && loadMore) adapterGoods.loadMoreFail()
            }
        )

    }

    /**
     * Every price variant maps to the same retail-price order; direction travels separately in
     * getData's second argument. Other values return null.
     */
    private fun getSortForApi(): Int? {
        return when (currentSort) {
            SORT_DEFAULT -> EnumOrderBy.OB_COMPOSITE
            SORT_SALES -> EnumOrderBy.OB_SALES
            SORT_NEW -> EnumOrderBy.OB_CREATED_TIME
            SORT_PRICE, SORT_PRICE_UP, SORT_PRICE_DOWN -> EnumOrderBy.OB_RETAIL_PRICE
            else -> null
        }
    }

    /**
     * Taking the same non-price tab again changes nothing and fetches nothing. The price tab
     * toggles direction: from any other sort it becomes up and unchecked, from up it becomes down
     * and checked, and from down it goes back to up. Each price tap reloads page 1.
     */
    private fun sortBy(@Sort sort: Int) {
        tvSorts.forEachIndexed { index, textView ->
            textView.isSelected = sort == index
        }
        if (sort != SORT_PRICE && currentSort != sort) {
            currentSort = sort
            (tvSorts[tvSorts.size - 1] as CheckedTextView).isChecked = false
            getData(false)
        } else if (sort == SORT_PRICE) {
            if (currentSort != SORT_PRICE_UP) {
                (tvSorts[tvSorts.size - 1] as CheckedTextView).isChecked = false
                currentSort = SORT_PRICE_UP
            } else {
                currentSort = SORT_PRICE_DOWN
                (tvSorts[tvSorts.size - 1] as CheckedTextView).isChecked = true
            }
            getData(false)
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_default -> {
                sortBy(SORT_DEFAULT)
            }

            R.id.tv_sales -> {
                sortBy(SORT_SALES)
            }

            R.id.tv_new -> {
                sortBy(SORT_NEW)
            }

            R.id.fl_price -> {
                sortBy(SORT_PRICE)
            }

            // The drawer is locked closed, so it cannot be swiped open; this programmatic open is
            // the only way in.
            R.id.fl_open_filter -> {
                if (!findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.END)) {
                    findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.END)
                }
            }

            // Clears the filter selection before closing; confirm only closes the drawer.
            R.id.btn_rest -> {
                adapterFilter.resetSelected()
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }

            R.id.btn_confirm -> {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }

            // The selected state of tv_expand records whether the brief is expanded: collapsed
            // shows two lines, expanded removes the limit.
            R.id.tv_expand -> {
                if (findViewById<TextView>(R.id.tv_expand).isSelected) {
                    findViewById<TextView>(R.id.tv_expand).isSelected = false
                    findViewById<TextView>(R.id.tv_expand).text = "点击展开"
                    findViewById<TextView>(R.id.tv_brief).maxLines = 2
                } else {
                    findViewById<TextView>(R.id.tv_expand).isSelected = true
                    findViewById<TextView>(R.id.tv_expand).text = "点击收起"
                    findViewById<TextView>(R.id.tv_brief).maxLines = Integer.MAX_VALUE
                }
            }
        }
    }

    /**
     * Starts true to match the transparent bar with title alpha 0 set in onViewReady; the two edge
     * branches flip it so their styling runs once per transition.
     */
    private var isExpanded = true

    override fun onViewReady() {
        super.onViewReady()
        setFullscreen()
        setStatusBarColor(Color.TRANSPARENT, true)
        // With a fullscreen layout and a transparent status bar, content draws under the status
        // bar, so the top bar's top padding is set to the status bar height.
        findViewById<TopBar>(R.id.topbar)?.run {
            setPadding(
                paddingLeft,
                ScreenUtil.getStatusBarHeight(mContext),
                paddingRight,
                paddingBottom
            )
        }
        findViewById<TopBar>(R.id.topbar).setTitleAlpha(0f)
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(
                appBarLayout: AppBarLayout?,
                verticalOffset: Int
            ) {
                when {
                    // Offset 0 means the header is fully expanded.
                    verticalOffset == 0 -> {
                        if (!isExpanded) {
                            isExpanded = true
                            findViewById<TopBar>(R.id.topbar).isSelected = false
                            findViewById<TopBar>(R.id.topbar).setTitleAlpha(0f)
                            findViewById<TopBar>(R.id.topbar).setBackgroundColor(Color.TRANSPARENT)
                        }
                    }

                    // Offsets are zero or negative, so an absolute value at or beyond
                    // totalScrollRange means fully collapsed.
                    abs(verticalOffset) >= appBarLayout!!.totalScrollRange -> {
                        if (isExpanded) {
                            isExpanded = false
                            findViewById<TopBar>(R.id.topbar).isSelected = true
                            findViewById<TopBar>(R.id.topbar).setTitleAlpha(1f)
                            findViewById<TopBar>(R.id.topbar).setBackgroundColor(Color.WHITE)
                        }
                    }

                    else -> {
                        if (findViewById<TopBar>(R.id.topbar).getTitleAlpha() != 1.0f
                            || findViewById<TopBar>(R.id.topbar).getTitleAlpha() != 0.0f
                        ) {
                            // Fades at twice the scroll rate and is capped at 1. For example, with
                            // a range of 400 and an offset of -100, alpha is 0.5: the title is
                            // half opaque, the white background alpha is 128, and the bar is not
                            // selected. Alpha reaches 1 at an offset of -200.
                            val alpha = min(
                                abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange * 2,
                                1f
                            )
                            findViewById<TopBar>(R.id.topbar).isSelected = alpha > 0.75f
                            findViewById<TopBar>(R.id.topbar).setTitleAlpha(alpha)
                            findViewById<TopBar>(R.id.topbar).setBackgroundColor(
                                ColorUtils.setAlphaComponent(
                                    Color.WHITE,
                                    (alpha * 255).roundToInt()
                                )
                            )
                        }
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(mContext, 2)
        findViewById<RecyclerView>(R.id.rv).adapter = adapterGoods
        // Scroll paging calls getData with defaults, that is a load-more without a loading
        // indicator.
        adapterGoods.setOnLoadMoreListener({ getData() }, findViewById(R.id.rv))
        adapterGoods.setEmptyView(
            EmptyHelper.getSearchResultEmptyView(
                mContext,
                findViewById(R.id.rv)
            )
        )
        // The empty view stays hidden until getData's first successful response turns it on, so it
        // does not flash before data arrives.
        adapterGoods.isUseEmpty(false)
        findViewById<RecyclerView>(R.id.rv_filter).layoutManager = GridLayoutManager(mContext, 3)
        // With no item animator, resetting or expanding filter items redraws them without change
        // animations.
        findViewById<RecyclerView>(R.id.rv_filter).animation = null
        findViewById<RecyclerView>(R.id.rv_filter).itemAnimator = null
        findViewById<RecyclerView>(R.id.rv_filter).adapter = adapterFilter
        findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // currentSort already equals SORT_DEFAULT here, so this only marks the default tab and
        // fetches nothing; the first page comes from the getData call below.
        sortBy(SORT_DEFAULT)

        findViewById<TextView>(R.id.tv_default).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sales).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_new).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_price).setOnClickListener(this)
        findViewById<Button>(R.id.btn_rest).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_expand).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_open_filter).setOnClickListener(this)

        getBrandData()
        // Loads page 1 with a loading indicator, replacing any list, independently of the
        // brand-detail request above.
        getData(false, true)
    }

}
