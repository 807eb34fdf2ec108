/*
 * Displays one product's detail page, loaded by the id passed to start(), and lets the user
 * favorite it, add it to the cart, buy it, or open or join a group purchase. On view ready the
 * activity wires listeners and adapters, then loads goods detail and coupons. The goods response
 * fills a scrollable header, an HTML introduction in a web view and one of three bottom bars:
 * rush, group or normal. Mutable fields shared between callbacks cache the last detail, coupons
 * and SKU list. Two boolean flags stop tab selection and scroll tracking from re-triggering each
 * other.
 */
package com.melbenix.shop.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.toast.ScreenUtil
import app.toast.ToastUtils
import app.image.glide.ImageRequests
import app.network.NetworkManager
import app.purchase.map.SkuButtonType
import app.purchase.map.SkuMode
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeDefWithResult
import app.prefs.subscribeDefWithResultCallbacks
import app.prefs.subscribeSimple
import androidx.core.graphics.ColorUtils
import cn.iwgang.countdownview.CountdownView
import com.google.android.material.tabs.TabLayout
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.adapter.group.GoodsDetailGroupAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.CouponBean
import com.melbenix.shop.bean.EnumCouponUseState
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.GoodsDetailBean
import com.melbenix.shop.bean.GoodsGroupBean
import com.melbenix.shop.bean.GoodsSkuBean
import com.melbenix.shop.ui.activity.appraisal.GoodsAppraisalActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.dialog.CouponBottomSheetDialog
import com.melbenix.shop.ui.dialog.NoteBottomSheetDialog
import com.melbenix.shop.ui.dialog.ParameterBottomSheetDialog
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.ui.dialog.SkuBottomSheetDialog
import com.melbenix.shop.view.AdView
import com.melbenix.shop.view.DrawableTextView
import com.melbenix.shop.view.TopBar
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedScrollLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopDelegateLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopWebView
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient
import kotlin.math.roundToInt

/**
 * Activity Goods Detail
 * 商品详情
 */
class GoodsDetailActivity : BaseActivity() {

    /**
     * Opens the screen with the goods id under the key "goodsId", which the lazy goodsId property
     * reads back from the bundle; a null id is passed through unchanged.
     */
    companion object {
        fun start(context: Context, goodsId: String?) {
            context.startActivity(
                Intent(context, GoodsDetailActivity::class.java)
                    .putExtra("goodsId", goodsId)
            )
        }
    }

    /**
     * Last coupon list from getCouponData, or null before the first response; the coupon dialog
     * receives it when ll_coupon is clicked and again on refresh while that dialog is open.
     */
    private var coupons: MutableList<CouponBean>? = null
    /**
     * Set on every successful detail load and read later by buyNow, the share dialog, the
     * parameter dialog and the SKU-mode choice in onClick, so those act on the most recent
     * response.
     */
    private var goodsDetail: GoodsDetailBean? = null
    private var shareDialog: ShareDialog? = null
    /**
     * Works as a one-time guard: the first load that brings non-null specs initialises the SKU
     * dialog and default prices, and later reloads (such as after the countdown ends) skip that
     * step.
     */
    private var skuData: MutableList<GoodsSkuBean>? = null
    /**
     * handleScrollListener is cleared while a tab click scrolls the layout, and
     * handleTabSelectedListener is cleared while a scroll selects a tab; without this pair, each
     * listener would trigger the other in a loop.
     */
    private var handleScrollListener = true
    private var handleTabSelectedListener = true

    private val goodsId: String? by lazy { mBundle?.getString("goodsId") }
    /**
     * Both adapters show the same groups: littleGroupAdapter gets at most the first two for the
     * inline list, and allGroupAdapter gets the full list for the expandable cl_all_group panel.
     */
    private val littleGroupAdapter = GoodsDetailGroupAdapter(this)
    private val allGroupAdapter = GoodsDetailGroupAdapter(this)
    /**
     * Filled only when the detail request fails with a not-exist code, to show recommended goods
     * in place of the detail view.
     */
    private val adapterMayLike = GoodsGridAdapter(this)

    /**
     * Requires login. On success it marks the favorite view as selected, so the next tap on it in
     * onClick calls removeFavorite, and it shows the server's message from the result.
     */
    private fun addFavorite() {
        if (checkLogin()) {
            NetworkManager.favoriteApi().addFavorite(goodsId)
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext, false) { _, result ->
                    findViewById<DrawableTextView>(R.id.tv_add_favorite).isSelected = true
                    ToastUtils.showToast(result?.errorMessage)

                }
        }
    }

    /**
     * The quantity is checked before login, so an invalid quantity never sends the user to the
     * login screen. The shared SKU dialog is dismissed only from the success callback, so it stays
     * open if the request does not succeed.
     */
    private fun addToCart(skuId: String?, quantity: Int) {
        if (quantity < 1) {
            ToastUtils.showToast("购买数量至少为1")
            return
        }
        if (checkLogin()) {
            NetworkManager.cartApi()
                .addToCart(goodsId, skuId, quantity)
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext, false) { _, result ->
                    ToastUtils.showToast(result?.errorMessage)
                    skuDialog.dismiss()
                }
        }
    }

    /**
     * Used for both BUY_NOW and BUY_ALONE. Rush goods are refused outside the rush window, then
     * the quantity and login are checked, and the order type is OT_RUSH for rush goods and
     * OT_NORMAL otherwise, including buying group goods alone.
     */
    private fun buyNow(skuId: String?, quantity: Int) {

        // Inspect goods state
        goodsDetail?.let {
            // The comparison with true also treats a null isInRushing as not rushing, so rush
            // goods can only be ordered while the rush is running.
            if (it.isRushGoods && (goodsDetail?.isInRushing != true)) {
                ToastUtils.showToast("")
                return
            }
        }

        if (quantity < 1) {
            ToastUtils.showToast("购买数量至少为1")
            return
        }
        if (checkLogin()) {
            val type = if (goodsDetail?.isRushGoods == true) EnumOrderType.OT_RUSH else EnumOrderType.OT_NORMAL
            ConfirmOrderActivity.start(mContext, getProductInfo(skuId, quantity), type)
        }
    }

    /**
     * When logged out, it opens LoginActivity and returns false; callers simply stop, so the user
     * has to repeat the action after logging in.
     */
    private fun checkLogin(): Boolean =
        if (MelbenixApplication.isLogin()) true
        else LoginActivity.start(mContext).let { false }

    /**
     * Runs when the view is ready, on every onRestart, and after each coupon claim, so the cached
     * list and the coupon summary text follow the server after the user returns to this screen.
     */
    private fun getCouponData() {
        NetworkManager.couponApi().getCoupons()
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
                // Cache coupons
                coupons = it

                // Update coupon dialog
                if (findViewById<LinearLayout>(R.id.ll_coupon).isVisible && couponDialog.isShowing) {
                    couponDialog.datas = coupons
                }

                // Update coupon format string
                val couponDesc = StringBuilder()
                // Descriptions are joined with a trailing space, so coupons described "A" and "B"
                // give "A B ", and a null list leaves the text empty.
                it?.forEach { couponBean -> couponDesc.append(couponBean.couponDesc).append(" ") }


                // Update UI
                findViewById<TextView>(R.id.tv_coupon).text = couponDesc.toString()
            }
    }

    /**
     * showLoading is true for the first load in onViewReady and false for the silent reload when
     * the rush countdown ends.
     */
    private fun getGoodsData(showLoading: Boolean) {
        with(NetworkManager.goodsApi()) { getDetail(goodsId) }
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
                mContext,
                showLoading,
                success = { data ->

                    // Data
                    goodsDetail = data

                    // Sale off
                    findViewById<TextView>(R.id.tv_sale_off).visibility = View.GONE

                    // BannerView
                    findViewById<AdView>(R.id.ad_view).setBanners(
                        data?.listImageUrls(),
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    )

                    // banner indicator
                    findViewById<TextView>(R.id.tv_indicator).text = "1/${data?.listImageUrls()?.size ?: 1}"

                    // Init sku dialog & display the default sku
                    if (skuData == null) {
                        skuData = data?.specs
                        skuDialog.setGoodsData(goodsDetail)
                        setSkuDataOnUI(data?.defSku)
                    }

                    // Normal
                    findViewById<TextView>(R.id.tv_title).text = data?.name
                    findViewById<TextView>(R.id.tv_brief).text = data?.desc
                    findViewById<TextView>(R.id.tv_region).text = data?.countryName
                    findViewById<ImageView>(R.id.iv_region).let {
                        ImageRequests.with(this)
                            .load(data?.countryLogo)
                            .into(it)
                    }
                    findViewById<TextView>(R.id.tv_sales).text = "${data?.sales ?: '0'}"

                    // if goods has'nt desc
                    if (data?.desc.isNullOrEmpty()) findViewById<TextView>(R.id.tv_brief).isGone = true

                    // if goods has'nt country name, hide country info
                    if (data?.countryName.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tv_region).isGone = true
                        findViewById<ImageView>(R.id.iv_region).isGone = true
                    }

                    findViewById<TextView>(R.id.tv_tax).text = FormatUtils.formatPrice(data?.taxPrice)
                    findViewById<TextView>(R.id.tv_delivery).text = data?.deliveryBrief
                    findViewById<TextView>(R.id.tv_express_price).text = data?.fareDesc ?: FormatUtils.formatPrice(data?.farePrice)
                    findViewById<TextView>(R.id.tv_parameter).text = data?.parameterBrief

                    // WebView
                    webView.loadDataWithBaseURL(
                        NetworkManager.getBaseUrl(),
                        FormatUtils.toHtmlDocument(data?.introduction),
                        "text/html",
                        "utf-8",
                        null
                    )

                    findViewById<Button>(R.id.btn_add).isVisible = true

                    // if is rush goods
                    if (data?.isRushGoods == true) {
                        findViewById<TextView>(R.id.tv_rush_limit).text =
                            "${if (data.isInRushing) "" else ""}${data.stockTotal}件"
                        findViewById<TextView>(R.id.tv_countdown_tip).text =
                            when {
                                data.isInRushing -> ""
                                data.isInRushEnd -> ""
                                else -> "距离开抢仅剩"
                            }
                        findViewById<View>(R.id.view_rush_price_bg).isEnabled = data.isInRushing
                        // Counts down rushCountdownMillisecond; when it ends, the listener in
                        // onViewReady reloads the detail without a loading dialog, and this branch
                        // runs again with the new rush flags.
                        findViewById<CountdownView>(R.id.cv).start(data.rushCountdownMillisecond)


                        // A sold-out or finished rush disables all three purchase controls and
                        // hides the countdown; otherwise they are re-enabled, so a reload after
                        // the countdown can move between these states.
                        if (data.isSaleOff || data.isInRushEnd) {
                            findViewById<TextView>(R.id.tv_sale_off).run {
                                text = "活动商品已经被抢光啦"
                                isVisible = true
                            }
                            findViewById<TextView>(R.id.tv_countdown_tip).isGone = true
                            findViewById<CountdownView>(R.id.cv).isGone = true
                            findViewById<Button>(R.id.btn_add).isEnabled = false
                            findViewById<Button>(R.id.btn_buy).isEnabled = false
                            findViewById<LinearLayout>(R.id.btn_buy_alone).isEnabled = false
                        } else {
                            findViewById<Button>(R.id.btn_add).isEnabled = true
                            findViewById<Button>(R.id.btn_buy).isEnabled = true
                            findViewById<LinearLayout>(R.id.btn_buy_alone).isEnabled = true
                            findViewById<TextView>(R.id.tv_sale_off).isGone = true
                            findViewById<TextView>(R.id.tv_countdown_tip).isGone = false
                            findViewById<CountdownView>(R.id.cv).isGone = false
                        }

                        // Update bottom bar
                        findViewById<Button>(R.id.btn_add).isGone = true
                        findViewById<Group>(R.id.group_normal).isGone = true
                        findViewById<Group>(R.id.group_groupshopping).isGone = true
                        // normal buy bottombar
                        findViewById<LinearLayout>(R.id.ll_bottom).isVisible = true
                        findViewById<LinearLayout>(R.id.ll_group_bottom).isGone = true
                        findViewById<Group>(R.id.group_rush).isVisible = true
                        findViewById<View>(R.id.space_2).isGone = true
                    } else if (data?.isGroupGoods == true) {
                        findViewById<Group>(R.id.group_rush).isGone = true
                        findViewById<Group>(R.id.group_normal).isGone = true

                        // Invisible rather than gone, so the normal bottom bar still takes its
                        // layout space while the group bar is shown.
                        findViewById<LinearLayout>(R.id.ll_bottom).isInvisible = true
                        findViewById<LinearLayout>(R.id.ll_group_bottom).isVisible = true

                        findViewById<Group>(R.id.group_groupshopping).isVisible = true
                        findViewById<TextView>(R.id.tv_group_scale).text = "${data.groupLimit}"
                        findViewById<TextView>(R.id.tv_btn_group_scale).text = "${data.groupLimit}"
                        allGroupAdapter.setNewData(data.groups)
                        // Takes at most two groups: five groups give the first two, one group
                        // gives subList(0, 1) (that group), and a null or empty list is passed on
                        // unchanged.
                        littleGroupAdapter.setNewData(if ((data.groups?.size ?: 0) >= 2) data.groups?.subList(0, 2) else {
                            if (data.groups.isNullOrEmpty()) data.groups
                            else data.groups?.subList(0, 1)
                        })
                    } else {
                        findViewById<Group>(R.id.group_rush).isGone = true
                        findViewById<Group>(R.id.group_groupshopping).isGone = true
                        // normal buy bottombar
                        findViewById<LinearLayout>(R.id.ll_bottom).isVisible = true
                        findViewById<LinearLayout>(R.id.ll_group_bottom).isGone = true

                        findViewById<Group>(R.id.group_normal).isVisible = true
                    }

                    // Favorite
                    findViewById<DrawableTextView>(R.id.tv_add_favorite).isSelected = data?.isFavorite ?: false

                    findViewById<RelativeLayout>(R.id.view_detail).isVisible = true
                    findViewById<LinearLayout>(R.id.view_no_exist).isGone = true

                    // If goods sale off
                    if (data?.isSaleOff == true) {
                        findViewById<TextView>(R.id.tv_sale_off).text = ""
                        findViewById<TextView>(R.id.tv_sale_off).isVisible = true
                        findViewById<Button>(R.id.btn_add).isEnabled = false
                        findViewById<Button>(R.id.btn_buy).isEnabled = false
                        findViewById<LinearLayout>(R.id.btn_buy_alone).isEnabled = false
                    }
                },
                fail = {
                    if (it.code == 35 || it.code == 3) { // Goods not exist
                        findViewById<RelativeLayout>(R.id.view_detail).isGone = true
                        findViewById<LinearLayout>(R.id.view_no_exist).isVisible = true
                        NetworkManager.goodsApi().list().compose(getObservableTransformer())
                            .subscribeSimple(showLoading = false) { response -> val data = response?.data
                                adapterMayLike.setNewData(data)
                                // The suggestion title appears only when the list is non-empty.
                                findViewById<TextView>(R.id.tv_may_like).isVisible = !data.isNullOrEmpty()
                            }
                        true
                    } else false
                })
    }

    /**
     * Builds the JSON text passed to ConfirmOrderActivity; goodsId "g1", skuId "s2" and quantity 3
     * give [{"productId": "g1", "specId": "s2", "quantity": 3}]. A null id is written as the text
     * null inside the quotes.
     */
    private fun getProductInfo(skuId: String?, quantity: Int): String {
        return "[{\"productId\": \"${goodsId}\", \"specId\": \"$skuId\", \"quantity\": $quantity}]"
    }

    /**
     * Returns null while the detail has no shareInfo, so iv_share does nothing through the safe
     * call; once built, the dialog keeps the shareInfo it was created with across reloads.
     */
    private fun getShareDialog(): ShareDialog? {
        if (goodsDetail?.shareInfo == null) return null

        if (shareDialog == null) {
            shareDialog = ShareDialog.newInstance(this, goodsDetail?.shareInfo)
        }
        return shareDialog
    }

    private fun initTopbar() {
        // Init tabs
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                // Scrolls the nested layout to the section for the chosen tab, with
                // handleScrollListener off so the resulting scroll events do not re-select a tab.
                override fun onTabSelected(tab: TabLayout.Tab?) {

                    if (!handleTabSelectedListener) return

                    handleScrollListener = false

                    // Tab 0 returns to the top, tab 1 scrolls half the header height, and tab 2
                    // scrolls the header height minus the top bar and status bar. For example,
                    // with a header of 2000, top bar of 150 and status bar of 60, tab 1 scrolls
                    // 1000 and tab 2 scrolls 1790.
                    when (tab?.position) {
                        1 -> {
                            findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl).run {
                                scrollToTop()
                                scrollBy(this@GoodsDetailActivity.topView.height / 2)
                            }
                        }
                        2 -> {
                            findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl).run {
                                scrollToTop()
                                scrollBy(this@GoodsDetailActivity.topView.height - this@GoodsDetailActivity.findViewById<TopBar>(R.id.topbar).height - ScreenUtil.getStatusBarHeight(mContext))
                            }
                        }
                        else -> {
                            findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl).scrollToTop()
                        }
                    }

                    handleScrollListener = true
                }

                // Tapping the current tab again repeats the scroll, so the user can jump back to
                // that section after scrolling away.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    onTabSelected(tab)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

            }
        )

        findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl)
            .addOnScrollListener(object : QMUIContinuousNestedScrollLayout.OnScrollListener {
                // The code treats dy as the current scroll offset rather than a delta, comparing
                // it directly with layout thresholds both for the top bar fade and for tab
                // selection.
                override fun onScroll(
                    helper: QMUIContinuousNestedScrollLayout?,
                    dx: Int, dy: Int,
                    consumedX: Int,
                    consumedY: Int,
                    currentOverScrollX: Int,
                    currentOverScrollY: Int,
                ) {
                    // show topbar anim
                    val max = findViewById<LinearLayout>(R.id.ll_topbar).bottom * 2
                    // The fade runs over twice the top bar's bottom. With a bottom of 200, max is
                    // 400: at dy 140 the fraction is 0.35, giving alpha 89 and tabs still
                    // invisible because the test is strictly greater; at dy 200 the alpha is 128
                    // and the tabs show.
                    if (dy <= max) {
                        val fraction = dy.toFloat() / max
                        findViewById<LinearLayout>(R.id.ll_topbar)
                            .setBackgroundColor(
                                ColorUtils.setAlphaComponent(
                                    Color.WHITE,
                                    (255 * fraction).roundToInt()
                                )
                            )
                        findViewById<HorizontalScrollView>(R.id.tab_layout).visibility =
                            if (fraction > 0.35) View.VISIBLE else View.INVISIBLE

                        findViewById<View>(R.id.divider_topbar).alpha = fraction
                    } else {
                        // Past the fade range the fully opaque state is applied once; the alpha
                        // check skips repeating it on every later scroll event.
                        if (findViewById<View>(R.id.divider_topbar).alpha != 1f) {
                            findViewById<View>(R.id.divider_topbar).alpha = 1f
                            findViewById<HorizontalScrollView>(R.id.tab_layout).isVisible = true
                            findViewById<LinearLayout>(R.id.ll_topbar).setBackgroundColor(Color.WHITE)
                        }
                    }

                    // Stops here during a tab-driven scroll, so only the top bar fade runs and the
                    // tab the user chose stays selected.
                    if (!handleScrollListener) return

                    // Cleared around select() so these programmatic selections do not scroll the
                    // layout back through onTabSelected.
                    handleTabSelectedListener = false
                    // handle tablayout reflect
                    when {
                        // The first matching threshold wins and tab 2 is tested first. With the
                        // top bar bottom at 200, ll_parameter bottom at 900 and tv_appraisal
                        // bottom at 1500, dy 800 selects tab 1 and dy 1300 selects tab 2.
                        dy >= findViewById<TextView>(R.id.tv_appraisal).bottom - findViewById<LinearLayout>(R.id.ll_topbar).bottom ->
                            findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)?.select()

                        dy >= findViewById<LinearLayout>(R.id.ll_parameter).bottom - findViewById<LinearLayout>(R.id.ll_topbar).bottom ->
                            findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)?.select()

                        else -> findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)?.select()
                    }
                    handleTabSelectedListener = true
                }

                override fun onScrollStateChange(
                    helper: QMUIContinuousNestedScrollLayout?,
                    velocityY: Int,
                    type: Boolean,
                ) {
                }
            })
    }

    /**
     * Creates a new SKU dialog for each call instead of reusing skuDialog, opened in join-group
     * mode; confirming starts a group order that carries this group's id. Login is checked both
     * before the dialog opens and again on confirm.
     */
    private fun joinGroup(group: GoodsGroupBean) { // Join group
        if (checkLogin()) {
            val dialog = SkuBottomSheetDialog(mContext,
                {
                    setSkuDataOnUI(it)
                },
                { _, sku, quantity, _ ->
                    if (quantity < 1) {
                        ToastUtils.showToast("购买数量至少为1")
                        return@SkuBottomSheetDialog
                    }

                    if (checkLogin()) {
                        ConfirmOrderActivity.start(mContext, getProductInfo(sku.id, quantity), EnumOrderType.OT_GROUP, group.id)
                    }
                })
            dialog.setGoodsData(goodsDetail)
            dialog.show(SkuMode.MODE_JOIN_GROUP)
        }
    }

    /**
     * Starts a group order without a group id, unlike joinGroup, after the same quantity and login
     * checks as the other purchase paths.
     */
    private fun openGroup(skuId: String?, quantity: Int) {
        if (quantity < 1) {
            ToastUtils.showToast("购买数量至少为1")
            return
        }
        if (checkLogin()) {
            ConfirmOrderActivity.start(mContext, getProductInfo(skuId, quantity), EnumOrderType.OT_GROUP)
        }
    }

    /**
     * On success it clears the selected state, so the next tap on the favorite view adds the
     * favorite again.
     */
    private fun removeFavorite() {
        if (checkLogin()) {
            NetworkManager.favoriteApi().deleteFavorite(goodsId)
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext, false) { _, result ->
                    findViewById<DrawableTextView>(R.id.tv_add_favorite).isSelected = false
                    ToastUtils.showToast(result?.errorMessage)
                }
        }
    }

    /**
     * Writes the prices for all three bottom-bar layouts, visible or not, so changing the layout
     * later needs no second update. Both struck-through original-price views show origPrice.
     */
    private fun setSkuDataOnUI(sku: GoodsSkuBean?) {
        findViewById<TextView>(R.id.tv_btn_alone_price).text = FormatUtils.formatPrice(sku?.retailPrice)
        findViewById<TextView>(R.id.tv_btn_group_price).text = FormatUtils.formatPrice(sku?.groupPrice)

        findViewById<TextView>(R.id.tv_price).text = FormatUtils.formatPrice(sku?.retailPrice)
        findViewById<TextView>(R.id.tv_rush_price).text = FormatUtils.formatPrice(sku?.rushPrice)
        findViewById<TextView>(R.id.tv_group_price).text = FormatUtils.formatPrice(sku?.groupPrice)

        findViewById<TextView>(R.id.tv_original_price).text = FormatUtils.formatPrice(sku?.origPrice)
        findViewById<TextView>(R.id.tv_rush_original_price).text = FormatUtils.formatPrice(sku?.origPrice)

        findViewById<TextView>(R.id.tv_sku).text = sku?.spec
    }

    // Sku dialog
    private val skuDialog: SkuBottomSheetDialog by lazy {
        SkuBottomSheetDialog(mContext,
            { setSkuDataOnUI(it) },
            { _, sku, quantity, buttonType ->
                when (buttonType) {
                    SkuButtonType.ADD_TO_CART -> addToCart(sku.id, quantity)
                    SkuButtonType.BUY_NOW -> buyNow(sku.id, quantity)
                    SkuButtonType.OPEN_GROUP -> openGroup(sku.id, quantity)
                    SkuButtonType.BUY_ALONE -> buyNow(sku.id, quantity)
                    else -> {
                    }
                }
            })
    }

    // 优惠券
    private val couponDialog: CouponBottomSheetDialog by lazy {
        CouponBottomSheetDialog(mContext) { _, coupon ->
            coupon?.let {
                LoginActivity.checkLoginAction(mContext) {
                    NetworkManager.couponApi().receiveCoupon(coupon.id)
                        .compose(getObservableTransformer())
                        .subscribeDefWithResultCallbacks(
                            mContext,
                            false,
                            success = { _, result ->
                                coupon.couponMemberState = EnumCouponUseState.CMS_UNUSED

                                ToastUtils.showToast(result?.errorMessage)
                            }, end = { getCouponData() })
                }
            }
        }
    }

    // top delegate layout
    private val mTopDelegateLayout: QMUIContinuousNestedTopDelegateLayout by lazy {
        QMUIContinuousNestedTopDelegateLayout(mContext)
    }

    // WebView
    @delegate:SuppressLint("SetJavaScriptEnabled")
    private val webView: QMUIContinuousNestedTopWebView by lazy {
        // Zoom is off, and the wide viewport with overview mode fits the introduction HTML to the
        // screen width.
        QMUIContinuousNestedTopWebView(mContext).apply {
            // Set default properties
            settings.displayZoomControls = false
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true // 缩放至屏幕大小

            // JS
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            // Support set http images
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Allows http resources inside the page; the API-level check is needed because
                // this setting exists only from Lollipop on.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)

                    // Stretch the web view to the height of the scroll layout
                    view?.apply {
                        // On each progress update the web view height is set to the nested scroll
                        // layout's height, so the introduction fills exactly one screen of the
                        // scroll area.
                        layoutParams = layoutParams.also {
                            it.height = this@GoodsDetailActivity.findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl).height
                        }
                    }
                }
            }

            webViewClient = object : QMUIWebViewClient(false, false) {}
        }
    }

    // Top view
    private val topView: View by lazy {
        // Inflated with nsl as parent only for layout params and not attached; onViewReady sets it
        // as the delegate layout's header, and the tab scroll offsets use its height.
        LayoutInflater.from(mContext)
            .inflate(
                R.layout.view_goods_detail,
                findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl),
                false
            )
    }


    /**
     * Activity Life
     */
    override fun autoStatusBarColor() = false

    override fun getLayoutId() = R.layout.activity_goods_detail

    /**
     * Dispatches clicks for all views registered in onViewReady; several branches read goodsDetail
     * or cached fields, so they act on the last loaded data or null.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.iv_back -> finish()

            /******************** TopBar ********************/
            R.id.iv_share -> getShareDialog()?.show()

            /******************** Top View ********************/
            R.id.ll_coupon -> { // Get coupons
                // Passes the cached coupons at open time, which may still be null if the coupon
                // request has not answered.
                couponDialog.datas = coupons
                couponDialog.show()
            }

            R.id.iv_close -> // Hide all groups view
                findViewById<ConstraintLayout>(R.id.cl_all_group).isGone = true

            R.id.tv_appraisal -> // Go to appraisals
                GoodsAppraisalActivity.start(mContext, goodsId)

            R.id.ll_parameter -> // Param info
                ParameterBottomSheetDialog(mContext, goodsDetail?.listGoodsParameter()).show()

            /******************** Bottom View(goods state) ********************/
            R.id.tv_cart -> CartActivity.start(mContext) // Go to cart

            R.id.tv_add_favorite -> // Add to favorite or remove from favorite
                if (findViewById<DrawableTextView>(R.id.tv_add_favorite).isSelected) removeFavorite()
                else addFavorite()

            // These three views share one handler that picks the SKU mode with the same rush,
            // group, normal precedence used in getGoodsData; the mode decides which button type
            // the dialog reports back.
            R.id.tv_sku, R.id.btn_buy, R.id.btn_add -> {
                // Select sku and action different
                if (goodsDetail?.isRushGoods == true) {
                    skuDialog.show(SkuMode.MODE_RUSH)
                } else if (goodsDetail?.isGroupGoods == true) {
                    skuDialog.show(SkuMode.MODE_GROUP)
                } else {
                    skuDialog.show(SkuMode.MODE_NORMAL)
                }
            }

            /******************** Bottom View(group goods) ********************/
            R.id.btn_buy_alone -> // 单独购买
                skuDialog.show(SkuMode.MODE_BUY_ALONE)

            R.id.btn_open_group -> // 开团
                skuDialog.show(SkuMode.MODE_OPEN_GROUP)

            R.id.tv_check_all_group -> { // All groups
                findViewById<ConstraintLayout>(R.id.cl_all_group).isVisible = true
            }

            R.id.tv_go_around -> finish()

            R.id.tv_group_rule -> WebViewActivity.start(mContext, NetworkManager.getGroupRuleUrl())

            // Each note dialog shows the current text of its value view, as filled by the last
            // getGoodsData.
            R.id.ll_taxes -> {
                NoteBottomSheetDialog(
                    mContext,
                    "",
                    "${findViewById<TextView>(R.id.tv_tax).text}"
                )
                    .show()
            }
            R.id.ll_delivery -> {
                NoteBottomSheetDialog(
                    mContext,
                    "",
                    "${findViewById<TextView>(R.id.tv_delivery).text}"
                )
                    .show()
            }
            R.id.ll_express_price -> {
                NoteBottomSheetDialog(
                    mContext,
                    "",
                    "${findViewById<TextView>(R.id.tv_express_price).text}"
                )
                    .show()
            }
        }
    }

    /**
     * Child views are removed from nsl before the web view is destroyed, so the web view is
     * detached from the hierarchy first.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl)?.removeAllViews()
        webView.destroy()
    }

    /**
     * Only coupons are refreshed when the user returns; goods detail stays as last loaded.
     */
    override fun onRestart() {
        super.onRestart()
        getCouponData()
    }

    /**
     * Listeners, adapters and the scroll structure are set up before the data requests start, so
     * the response callbacks find everything ready.
     */
    override fun onViewReady() {
        // Ui config
        setFullscreen()
        setStatusBarColor(Color.TRANSPARENT, true)

        // In fullscreen mode the status bar overlaps the content, so both bars get top padding
        // equal to its height.
        findViewById<LinearLayout>(R.id.ll_topbar).run {
            setPadding(
                paddingLeft,
                ScreenUtil.getStatusBarHeight(mContext),
                paddingRight,
                paddingBottom
            )
        }

        findViewById<TopBar>(R.id.topbar).run {
            setPadding(
                paddingLeft,
                ScreenUtil.getStatusBarHeight(mContext),
                paddingRight,
                paddingBottom
            )
        }

        // Init topbar
        initTopbar()

        // init top delegate layout
        mTopDelegateLayout.setHeaderView(topView)
        mTopDelegateLayout.setFooterView(webView)
        // The coordinator behavior makes the delegate layout the top area that scrolls
        // continuously with the rest of the nested scroll layout.
        findViewById<QMUIContinuousNestedScrollLayout>(R.id.nsl).setTopAreaView(
            mTopDelegateLayout,
            CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .also { it.behavior = QMUIContinuousNestedTopAreaBehavior(mContext) }
        )

        // Add banner indicator logic
        findViewById<AdView>(R.id.ad_view).setOnPageChangeListener { adView, position ->
            findViewById<TextView>(R.id.tv_indicator).text = "${position + 1}/${adView.getAdapterCount()}"
        }

        // rush countdown view
        findViewById<CountdownView>(R.id.cv).setOnCountdownEndListener {
            getGoodsData(false) // reload data when rush ended
        }

        // Init text view strikethrough
        findViewById<TextView>(R.id.tv_original_price).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        findViewById<TextView>(R.id.tv_rush_original_price).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

        // group recyclerView
        findViewById<RecyclerView>(R.id.rv_group).run {
            layoutManager = LinearLayoutManager(mContext)
            adapter = littleGroupAdapter
        }
        findViewById<RecyclerView>(R.id.rv_all_group).run {
            layoutManager = LinearLayoutManager(mContext)
            adapter = allGroupAdapter
        }

        // add to group listener
        littleGroupAdapter.doOnChildItemClick { _, group, view, _ ->
            when (view.id) {
                R.id.tv_join -> { // Join group shopping
                    joinGroup(group)
                }
            }
        }
        allGroupAdapter.doOnChildItemClick { _, group, view, _ ->
            when (view.id) {
                R.id.tv_join -> { // Join group shopping
                    joinGroup(group)
                }
            }
        }
        // init may like recyclerView adapter
        findViewById<RecyclerView>(R.id.rv_may_like).adapter = adapterMayLike

        // Init listener
        findViewById<ImageView>(R.id.iv_share).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_coupon).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_appraisal).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_parameter).setOnClickListener(this)
        findViewById<Button>(R.id.btn_buy).setOnClickListener(this)
        findViewById<DrawableTextView>(R.id.tv_cart).setOnClickListener(this)
        findViewById<DrawableTextView>(R.id.tv_add_favorite).setOnClickListener(this)
        findViewById<Button>(R.id.btn_add).setOnClickListener(this)
        findViewById<Button>(R.id.btn_buy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sku).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_check_all_group).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btn_buy_alone).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btn_open_group).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_go_around).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_group_rule).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_taxes).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_express_price).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_delivery).setOnClickListener(this)

        // Get datas
        getGoodsData(true)
        getCouponData()
    }
}
