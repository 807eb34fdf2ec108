/*
 * Home screen fragment that shows the last cached home data and ad banners at once, then requests
 * fresh data and redraws. onViewReady wires the views, getAllData fetches home content and
 * getAdData fetches the two banner slots, and each successful response is written to SpHelper
 * before it is displayed. setHomeData rebuilds the dynamic "floor" sections inside ll_content on
 * every call, removing old ones by tag before inserting new ones. Pull-to-refresh and the end of
 * the flash-sale countdown both re-run getAllData, so the same rebuild path serves the first load
 * and every refresh.
 */
package com.melbenix.shop.ui.fragment

import android.annotation.SuppressLint
import android.view.View

import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melbenix.shop.R
import com.melbenix.shop.adapter.category.HomeCategoryAdapter
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.adapter.goods.HomeBoutiqueGoodAdapter
import com.melbenix.shop.adapter.goods.HomeGroupGoodAdapter
import com.melbenix.shop.adapter.goods.HomeTimeLimitGoodAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.EnumAdPositionType
import com.melbenix.shop.bean.HomeDataBean
import com.melbenix.shop.ui.activity.RushListActivity
import com.melbenix.shop.ui.activity.ScanActivity
import com.melbenix.shop.ui.activity.brand.BrandListActivity
import com.melbenix.shop.ui.activity.bulletin.BulletinListActivity
import com.melbenix.shop.ui.activity.group.GroupShoppingActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.ui.activity.national.NationalPavilionActivity
import com.melbenix.shop.ui.activity.search.SearchActivity
import com.melbenix.shop.ui.activity.search.SearchResultActivity
import com.melbenix.shop.view.TopBar

import app.network.NetworkManager
import com.melbenix.shop.utils.SpHelper
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeNoToast
import app.toast.LogUtils
import app.toast.ScreenUtil

import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.android.synthetic.main.item_home_floor.view.*

class HomeFragment : BaseFragment() {

    companion object {
        fun create() = HomeFragment()
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    // Both adapters live as long as the fragment and are reused across refreshes; setHomeData only
    // swaps their data.
    private val adapterCategory = HomeCategoryAdapter()
    private val adapterMayLike = GoodsGridAdapter(this)

    override fun onViewReady() {
        super.onViewReady()
        // The top padding is replaced by the status bar height so the bar's content sits below the
        // status bar, while the other three paddings are kept.
        topbar?.run {
            setPadding(
                paddingLeft,
                ScreenUtil.getStatusBarHeight(mContext),
                paddingRight,
                paddingBottom
            )
        }
        topbar.doOnActionClicked { _, _, action ->
            when (action) {
                TopBar.Action.ACTION_LEFT -> ScanActivity.start(mContext)
                TopBar.Action.ACTION_RIGHT -> MessageCenterActivity.start(mContext)
                TopBar.Action.ACTION_TV_SEARCH -> SearchActivity.start(mContext)
                else -> Unit
            }
        }

        marquee_view.setOnItemClickListener { _, _ ->
            BulletinListActivity.start(mContext)
        }

        // Categories are laid out in a five-column grid.
        rv_category.layoutManager = GridLayoutManager(mContext, 5)
        rv_category.adapter = adapterCategory

        rv_may_like.layoutManager = GridLayoutManager(mContext, 2)
        rv_may_like.adapter = adapterMayLike
        // Removing the item animator stops the list from animating each time setNewData replaces
        // the favorites.
        rv_may_like.itemAnimator = null
        rv_may_like.animation = null

        srl.setOnRefreshListener {
            getAllData()
        }

        tv_bulletin.setOnClickListener(this)
        tv_load_more_fail.setOnClickListener(this)
        iv_national.setOnClickListener(this)
        iv_brand.setOnClickListener(this)

        // Cached data may be null on first launch; setHomeData treats null like an empty response
        // and hides the sections that depend on it.
        setHomeData(SpHelper.getHomeData())
        // The cache pairing must match getAdData: the APT_FIRST_PAGE_TOP result is stored as
        // AdTop and shown in ad_top, and APT_FIRST_PAGE_MIDDLE is stored as AdMiddle and shown in
        // ad_center.
        ad_top.setBanners(SpHelper.getHomeAdTop(), autoPlay = false)
        ad_center.setBanners(SpHelper.getHomeAdMiddle(), autoPlay = false)
        // The cached content stays on screen until the network responses arrive and replace it.
        getAllData()
    }

    private fun getAllData() {
        // getHomeData() issues one request, so each call triggers one update. The result is cached
        // before display so the next launch starts from it.
        NetworkManager.homeApi()
                .getHomeData()
                .compose(getObservableTransformer())
                .subscribeDefWithCallbacks(mContext, false, success = { data ->
                    SpHelper.setHomeData(data)
                    setHomeData(data)
                }, end = {
                    srl.isRefreshing = false
                })
        // The ad requests start alongside the home request rather than after it succeeds, so
        // banners can still refresh when the home request fails.
        getAdData()
    }

    @SuppressLint("SetTextI18n")
    private fun setHomeData(data: HomeDataBean?) {
        adapterCategory.setNewData(data?.categories)
        // A null or empty announcement collection hides the whole marquee row.
        if (data?.newestAnnoucement.isNullOrEmpty()) {
            ll_marquee.visibility = View.GONE
        } else {
            ll_marquee.visibility = View.VISIBLE
            marquee_view.addBulletins(data?.newestAnnoucement)
        }
        //清除旧的楼层后重新添加
        ll_content.children.filter {
            // Only views tagged "FLOOR" are removed, so the layout's fixed children survive. The
            // list is copied before the removal loop so that ll_content is not changed while its
            // children are being iterated.
            it.tag == "FLOOR"
        }.toList().forEach {
            LogUtils.d("FLOOR:" + it.javaClass)
            ll_content.removeView(it)
        }

        if (data?.rushProducts.isNullOrEmpty().not()) {
            // The view is inflated against ll_content without attaching, so it gets that parent's
            // layout params and can then be inserted at a chosen index.
            val floorView = layoutInflater.inflate(R.layout.item_home_floor, ll_content, false)
            floorView.tag = "FLOOR"
            floorView.tv_more.setOnClickListener { RushListActivity.start(mContext) }
            floorView.tv_floor_name.text = "限时抢购"
            floorView.cdv.visibility = View.VISIBLE
            // When the countdown finishes, the full reload rebuilds every floor, including this
            // one.
            floorView.cdv.setOnCountdownEndListener {
                getAllData()
            }
            // rushCountdown is multiplied by 1000 before it is passed to start as milliseconds,
            // for example 90 gives 90000. A null value becomes 0, and the check below then hides
            // the timer.
            val millisInFuture = 1000 * (data?.rushCountdown ?: 0L)
            floorView.cdv.start(millisInFuture)
            floorView.cdv.visibility = if (millisInFuture <= 0L) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // Flash-sale goods scroll horizontally in a single row.
            floorView.rv.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
            val floorAdapter = HomeTimeLimitGoodAdapter()
            floorView.rv.adapter = floorAdapter
            floorAdapter.setNewData(data?.rushProducts)

            // Inserting at childCount - 5 keeps each floor above ll_content's last five children.
            // Example: with 8 children, the rush floor goes to index 3, and the group floor,
            // computed from the new count of 9, goes to index 4. The floors therefore appear in
            // the order they are added.
            ll_content.addView(floorView, ll_content.childCount - 5)
        }

        if (data?.groups.isNullOrEmpty().not()) {
            val floorView = layoutInflater.inflate(R.layout.item_home_floor, ll_content, false)
            floorView.tag = "FLOOR"
            floorView.tv_more.setOnClickListener { GroupShoppingActivity.start(mContext) }
            floorView.tv_floor_name.text = "超值拼团"
            // With nested scrolling off, the enclosing scroll container drives scrolling instead
            // of this grid.
            floorView.rv.isNestedScrollingEnabled = false
            floorView.rv.layoutManager = GridLayoutManager(mContext, 3)
            val floorAdapter = HomeGroupGoodAdapter()
            floorView.rv.adapter = floorAdapter
            floorAdapter.setNewData(data?.groups)

            ll_content.addView(floorView, ll_content.childCount - 5)
        }

        if (data?.suggestions.isNullOrEmpty().not()) {
            val floorView = layoutInflater.inflate(R.layout.item_home_floor, ll_content, false)
            floorView.tag = "FLOOR"
            floorView.tv_more?.setOnClickListener { SearchResultActivity.start(mContext, "精品推荐", null, true) }
            floorView.tv_floor_name.text = "精品推荐"
            floorView.rv.isNestedScrollingEnabled = false
            floorView.rv.layoutManager = GridLayoutManager(mContext, 3)
            val floorAdapter = HomeBoutiqueGoodAdapter()
            floorView.rv.adapter = floorAdapter
            floorAdapter.setNewData(data?.suggestions)

            ll_content.addView(floorView, ll_content.childCount - 5)
        }

        // The favorites arrive as part of the home data, so the footer is set to its end state
        // after every update.
        ll_load_more_loading.visibility = View.GONE
        tv_load_more_fail.visibility = View.GONE
        tv_load_more_end.visibility = View.VISIBLE

        adapterMayLike.setNewData(data?.favorites)

        // The "may like" heading is shown only when there are favorites to list under it.
        if (data?.favorites.isNullOrEmpty()) {
            tv_may_like.visibility = View.GONE
        } else {
            tv_may_like.visibility = View.VISIBLE
        }
    }

    // The two banner slots load independently; each result is cached and then shown in its own
    // banner.
    private fun getAdData() {
        NetworkManager.adApi().get(EnumAdPositionType.APT_FIRST_PAGE_TOP)
                .compose(getObservableTransformer())
                .subscribeNoToast(false) {
                    SpHelper.setHomeAdTop(it)
                    ad_top.setBanners(it)
                }

        NetworkManager.adApi().get(EnumAdPositionType.APT_FIRST_PAGE_MIDDLE)
                .compose(getObservableTransformer())
                .subscribeNoToast(false) {
                    SpHelper.setHomeAdMiddle(it)
                    ad_center.setBanners(it)
                }
    }

    // Clicks are routed by view id, and ids with no branch here do nothing.
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_bulletin -> BulletinListActivity.start(mContext)
            R.id.iv_national -> NationalPavilionActivity.start(mContext)
            R.id.iv_brand -> BrandListActivity.start(mContext)
        }
    }

    override fun onStart() {
        super.onStart()
        // The marquee flips only between onStart and onStop, so it does not animate while the
        // fragment is not visible.
        marquee_view.startFlipping()
    }

    override fun onStop() {
        super.onStop()
        marquee_view.stopFlipping()
    }
}
