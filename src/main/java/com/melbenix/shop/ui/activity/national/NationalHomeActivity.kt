/*
 * Shows one national pavilion, found by the id passed to start. It has a full-bleed cover image,
 * brand and goods grids, and a share action. One fetch fills the header, both grids and the share
 * info. A scroll listener turns the transparent top bar gradually opaque as the header scrolls
 * away. Sharing stays inactive until the fetch has stored shareInfo, and the dialog is then built
 * once and reused.
 */
package com.melbenix.shop.ui.activity.national

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.adapter.national.NationalHomeBrandAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.ShareInfo
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_national_home.*
import app.toast.ScreenUtil
import app.image.glide.ImageRequests
import kotlin.math.roundToInt

class NationalHomeActivity : BaseActivity() {
    companion object {
        fun start(context: Context, id: String?) {
            context.startActivity(
                Intent(context, NationalHomeActivity::class.java).putExtra("id", id)
            )
        }
    }

    /**
     * This is null when no bundle was supplied; it is passed to the API as it is.
     */
    private val nationalId by lazy { mBundle?.getString("id") }
    private val adapterBrand = NationalHomeBrandAdapter()
    private val adapterGoods = GoodsGridAdapter(this, true)
    /**
     * Stays null until getPavilionDetail succeeds, and gates sharing.
     */
    private var shareInfo: ShareInfo? = null
    private var shareDialog: ShareDialog? = null

    /**
     * The goods list is not paged, so the footer is forced straight to its end state after the
     * data arrives.
     */
    private fun getData() {
        NetworkManager.nationalApi().getPavilionDetail(nationalId)
            .compose(getObservableTransformer()).subscribeDef(
                mContext, success = {
                    shareInfo = it?.shareInfo
                    ImageRequests.with(this).load(it?.img)
                        .into(iv_cover)
                    tv_name.text = it?.pavilionName
                    topbar.setTitle(it?.pavilionName)
                    tv_name_english.text = it?.countryEName
                    tv_label.text = it?.labelFullString
                    adapterBrand.setNewData(it?.brands)
                    adapterGoods.setNewData(it?.suggestions)
                    ll_load_more_loading.visibility = View.GONE
                    tv_load_more_fail.visibility = View.GONE
                    tv_load_more_end.visibility = View.VISIBLE
                }
            )
    }

    /**
     * Returns null before the data arrives, so tapping share early does nothing. The dialog is
     * created from the first shareInfo and then cached.
     */
    private fun getShareDialog(): ShareDialog? {
        return if (shareInfo == null) {
            null
        } else {
            if (shareDialog == null) {
                shareDialog = ShareDialog.newInstance(this, shareInfo!!)
            }
            shareDialog
        }
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            TopBar.Action.ACTION_RIGHT -> {
                // The right top-bar action opens the share dialog when one is available.
                getShareDialog()?.show()
            }
            else -> {
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // The content draws under the transparent status bar, so the top bar's top padding is
        // raised by the status bar height to keep its contents below it.
        setFullscreen()
        setStatusBarColor(Color.TRANSPARENT, true)
        topbar?.setPadding(
            topbar.paddingLeft,
            ScreenUtil.getStatusBarHeight(mContext),
            topbar.paddingRight,
            topbar.paddingBottom
        )
        // Brands are laid out three per row and goods two per row.
        rv_brand.layoutManager = GridLayoutManager(mContext, 3)
        rv_goods.layoutManager = GridLayoutManager(mContext, 2)
        rv_brand.adapter = adapterBrand
        rv_goods.adapter = adapterGoods
        // The title starts hidden and appears only through the scroll listener below.
        topbar.setTitleAlpha(0f)
        // Fades the top bar in while the header scrolls up to the English name
        nsl.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            val alphaMaxHeight = tv_name_english.top
            // Once the user has scrolled past the English name, the bar is fully opaque. The alpha
            // check avoids resetting the bar on every later scroll event.
            if (scrollY > alphaMaxHeight) {
                if (topbar.getTitleAlpha() != 1f) {
                    topbar.setTitleAlpha(1f)
                    topbar.isSelected = true
                    topbar.setBackgroundColor(Color.WHITE)
                }
            } else {
                // For example, with alphaMaxHeight 400 and scrollY 300, alpha is 0.75 and the
                // background alpha is round(191.25) = 191. isSelected stays false because the test
                // is strictly greater than 0.75; at scrollY 320 (alpha 0.8) it becomes true.
                val alpha = scrollY / alphaMaxHeight.toFloat()
                topbar.setBackgroundColor(
                    ColorUtils.setAlphaComponent(
                        Color.WHITE,
                        (255 * (alpha)).roundToInt()
                    )
                )
                topbar.isSelected = alpha > 0.75f
                topbar.setTitleAlpha(alpha)
            }
        }
        // The fetch starts only after the adapters and the listener are attached.
        getData()
    }

    /**
     * Automatic status bar coloring is off; onViewReady sets the status bar explicitly.
     */
    override fun autoStatusBarColor(): Boolean {
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_national_home

    override fun getTopBarId(): Int = R.id.topbar
}
