/*
 * Builds the shop's personal center screen: a top bar that fades in as the page scrolls, a
 * settings list, order status badges, a newest-order card, a pending group-buy notice and a
 * two-column goods grid. onViewReady binds views and listeners, seeds the settings list, loads the
 * user-center ad and, when logged in, calls getMineHomeData. onResume calls getMineHomeData again
 * whenever the user is logged in, and otherwise resets every data-driven section to its logged-out
 * look. getMineHomeData starts three independent requests, and each callback fills only its own
 * section, so they may finish in any order. All plain view clicks go through onClick, which maps
 * view ids to the profile, login, order, refund or group screens.
 */
package com.melbenix.shop.ui.fragment

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.glide.ImageRequests
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import app.prefs.subscribeNoToast
import app.toast.ScreenUtil
import app.toast.ToastUtils
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.adapter.MineSettingAdapter
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.EnumAdPositionType
import com.melbenix.shop.bean.EnumGroupState
import com.melbenix.shop.bean.MineSettingBean
import com.melbenix.shop.ui.activity.FavoritesActivity
import com.melbenix.shop.ui.activity.GiftCardRedemptionActivity
import com.melbenix.shop.ui.activity.MyAccountActivity
import com.melbenix.shop.ui.activity.MyCouponActivity
import com.melbenix.shop.ui.activity.MyIntegralActivity
import com.melbenix.shop.ui.activity.SettingActivity
import com.melbenix.shop.ui.activity.UserInfoActivity
import com.melbenix.shop.ui.activity.group.GroupShoppingActivity
import com.melbenix.shop.ui.activity.help.HelperCenterActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity
import com.melbenix.shop.ui.activity.refund.RefundListActivity
import com.melbenix.shop.view.AdView
import com.melbenix.shop.view.RatioImageView
import com.melbenix.shop.view.TopBar
import kotlin.math.roundToInt

class MineFragment : BaseFragment() {
    /**
     * Backs the settings list in rv; the click handler in onViewReady dispatches on each item's
     * left label, so the labels given in every setNewData call must match the branches there.
     */
    private val adapterSetting = MineSettingAdapter()
    /**
     * Backs the goods grid in rv_may_like; each refresh replaces its whole list through
     * setNewData.
     */
    private val adapterMayLike = GoodsGridAdapter(this)

    // Badges of the order status entries, in the order of the server's order counts
    private val tvDots by lazy {
        // First access calls view!!, so this must not be read before the fragment's view exists;
        // after that the array is cached for the rest of the instance's life.
        arrayOf(
            view!!.findViewById<TextView>(R.id.tv_dot_pay),
            view!!.findViewById<TextView>(R.id.tv_dot_delivered),
            view!!.findViewById<TextView>(R.id.tv_dot_received),
            view!!.findViewById<TextView>(R.id.tv_dot_appraisal),
            view!!.findViewById<TextView>(R.id.tv_dot_refund)
        )
    }

    companion object {
        /**
         * Takes no arguments, so no bundle is attached to the fragment.
         */
        fun create() = MineFragment()
    }

    override fun getLayoutId() = R.layout.fragment_mine

    /**
     * Runs on every return to the screen, so a logged-in user's data is fetched again each time; a
     * logged-out user sees the default avatar, the login prompt as nickname, settings without
     * counts, and no badges, order card, group notice, heading, footer or grid items.
     */
    override fun onResume() {
        super.onResume()
        if (MelbenixApplication.isLogin()) getMineHomeData()
        else {
            view!!.findViewById<TextView>(R.id.tv_nick).text = "登录/注册"
            view!!.findViewById<RatioImageView>(R.id.iv_avatar).setImageResource(R.mipmap.def_avatar)

            // No account data exists while logged out, so no counts are given; only the gift card
            // row keeps its fixed right-hand text.
            adapterSetting.setNewData(listOf(
                MineSettingBean(R.mipmap.mine_icon_favorite, "收藏夹"),
                MineSettingBean(R.mipmap.mine_icon_coupon, "优惠券"),
                MineSettingBean(R.mipmap.mine_icon_integral, "积分"),
                MineSettingBean(R.mipmap.mine_icon_money, "账户余额"),
                MineSettingBean(R.mipmap.mine_icon_present, "礼品卡", "兑换"),
                MineSettingBean(R.mipmap.mine_icon_help, "帮助中心")
            ))
            view!!.findViewById<Group>(R.id.group_goods_news).visibility = View.GONE
            view!!.findViewById<Group>(R.id.group_group_list).visibility = View.GONE
            tvDots.forEach { it.visibility = View.GONE }
            view!!.findViewById<TextView>(R.id.tv_may_like).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.ll_load_more_loading).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_load_more_fail).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_load_more_end).visibility = View.GONE
            adapterMayLike.setNewData(null)
        }
    }

    /**
     * One-time view setup; it also makes the newest-order group visible and seeds the settings
     * list before any response arrives, then requests the ad and, only when logged in, the home
     * data.
     */
    override fun onViewReady() {
        super.onViewReady()
        view!!.findViewById<TopBar>(R.id.topbar).run {
            // Adds the status bar height as top padding so the bar's content sits below the status
            // bar, keeping its other padding unchanged.
            setPadding(
                paddingLeft,
                ScreenUtil.getStatusBarHeight(mContext),
                paddingRight,
                paddingBottom
            )
        }
        view!!.findViewById<RecyclerView>(R.id.rv).run {
            layoutManager = LinearLayoutManager(mContext)
            adapter = adapterSetting
        }
        // Dispatch is on the label text; a label that matches none of the branches only shows a
        // toast of itself.
        adapterSetting.doOnItemClick { _, item, _, _ ->
            when (item.left) {
                "收藏夹" -> FavoritesActivity.launch(mContext)
                "优惠券" -> MyCouponActivity.start(mContext)
                "积分" -> MyIntegralActivity.start(mContext)
                "账户余额" -> MyAccountActivity.start(mContext)
                "礼品卡" -> GiftCardRedemptionActivity.launch(mContext)
                "帮助中心" -> HelperCenterActivity.start(mContext)
                else -> ToastUtils.showToast(item.left.toString())
            }
        }

        view!!.findViewById<RecyclerView>(R.id.rv_may_like).run {
            layoutManager = GridLayoutManager(mContext, 2)
            // Nested scrolling is off so the grid scrolls with the outer NestedScrollView rather
            // than on its own.
            isNestedScrollingEnabled = false
            adapter = adapterMayLike
            // With no item animator and no view animation, replacing the data redraws items
            // without animating them.
            itemAnimator = null
            setAnimation(null)
        }

        view!!.findViewById<TopBar>(R.id.topbar).run {
            // A transparent title with the selected state matches scroll position zero in the
            // listener below.
            setTitleAlpha(0f)
            isSelected = true
        }

        // Fade the top bar in while the avatar scrolls out of sight
        view!!.findViewById<NestedScrollView>(R.id.nsl).setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val avatar = view!!.findViewById<RatioImageView>(R.id.iv_avatar)
            // The avatar's bottom is read on every scroll event, so a change in its layout is
            // picked up at once.
            val avatarBottom = avatar.bottom

            // Within the avatar's height the alpha grows linearly from 0 to 1; e.g. avatarBottom
            // 400 and scrollY 300 give alpha 0.75, a white background with alpha round(191.25) =
            // 191, the title at 0.75, and isSelected false because 0.75 is not below 0.75.
            if (scrollY <= avatarBottom) {
                val alpha = scrollY.toFloat() / avatarBottom

                view!!.findViewById<TopBar>(R.id.topbar).setBackgroundColor(
                    ColorUtils.setAlphaComponent(
                        Color.WHITE,
                        (255 * alpha).roundToInt()
                    )
                )
                view!!.findViewById<TopBar>(R.id.topbar).isSelected = alpha < 0.75
                view!!.findViewById<TopBar>(R.id.topbar).setTitleAlpha(alpha)

            } else {
                // Past the avatar the bar is made fully opaque once; the title alpha check skips
                // repeating these updates on later scroll events.
                if (view!!.findViewById<TopBar>(R.id.topbar).getTitleAlpha() != 1f) {
                    view!!.findViewById<TopBar>(R.id.topbar).setTitleAlpha(1f)
                    view!!.findViewById<TopBar>(R.id.topbar).isSelected = false
                    view!!.findViewById<TopBar>(R.id.topbar).setBackgroundColor(Color.WHITE)
                }
            }
        }

        // Only the two right-hand actions are handled; any other action does nothing.
        view!!.findViewById<TopBar>(R.id.topbar).doOnActionClicked { _, _, action ->
            when (action) {
                TopBar.Action.ACTION_RIGHT -> MessageCenterActivity.start(mContext)
                TopBar.Action.ACTION_RIGHT_2 -> SettingActivity.launch(mContext)
                else -> {}
            }
        }

        // Every view registered here shares onClick below, which tells them apart by id.
        view!!.findViewById<RatioImageView>(R.id.iv_avatar).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_nick).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_all_order).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_pending_pay).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_pending_pay).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_dot_pay).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_be_delivered).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_be_delivered).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_dot_delivered).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_be_received).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_be_received).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_dot_received).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_be_appraisal).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_be_appraisal).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_dot_appraisal).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_refund).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_refund).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_dot_refund).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_load_more_fail).setOnClickListener(this)
        view!!.findViewById<View>(R.id.view_goods).setOnClickListener(this)
        view!!.findViewById<View>(R.id.view_group_bg).setOnClickListener(this)

        // Shown by default; getMineHomeData hides it when there is no newest order, and onResume
        // hides it when logged out.
        view!!.findViewById<Group>(R.id.group_goods_news).visibility = View.VISIBLE
        adapterSetting.setNewData(listOf(
            MineSettingBean(R.mipmap.mine_icon_favorite, "收藏夹"),
            MineSettingBean(R.mipmap.mine_icon_coupon, "优惠券"),
            MineSettingBean(R.mipmap.mine_icon_integral, "积分"),
            MineSettingBean(R.mipmap.mine_icon_money, "账户余额"),
            MineSettingBean(R.mipmap.mine_icon_present, "礼品卡", "兑换"),
            MineSettingBean(R.mipmap.mine_icon_help, "帮助中心")
        ))

        // The user-center ad banners are requested on every view setup, whether or not the user is
        // logged in.
        NetworkManager.adApi()
            .get(EnumAdPositionType.APT_USER_CENTER)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
                view!!.findViewById<AdView>(R.id.ad_view).setBanners(it)
            }

        if (MelbenixApplication.isLogin()) getMineHomeData()
    }

    /**
     * The base handler runs first, then the id decides; a null view or an id without a branch does
     * nothing here. The text, icon and badge of each order status open the same list tab.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // Avatar and nickname lead to the profile when logged in, else to the login screen.
            R.id.iv_avatar, R.id.tv_nick -> {
                if (MelbenixApplication.isLogin())
                    UserInfoActivity.start(mContext)
                else LoginActivity.start(mContext)
            }
            R.id.tv_all_order -> OrderListActivity.start(mContext)
            R.id.tv_pending_pay, R.id.iv_pending_pay, R.id.tv_dot_pay -> OrderListActivity.start(
                mContext,
                OrderListActivity.Index.PENDING_PAY
            )
            R.id.tv_be_delivered, R.id.iv_be_delivered, R.id.tv_dot_delivered -> OrderListActivity.start(
                mContext,
                OrderListActivity.Index.BE_DELIVERED
            )
            R.id.tv_be_received, R.id.iv_be_received, R.id.tv_dot_received -> OrderListActivity.start(
                mContext,
                OrderListActivity.Index.BE_RECEIVED
            )
            R.id.tv_be_appraisal, R.id.iv_be_appraisal, R.id.tv_dot_appraisal -> OrderListActivity.start(
                mContext,
                OrderListActivity.Index.BE_APPRAISAL
            )
            // Refunds open their own list screen instead of a tab of the order list.
            R.id.tv_refund, R.id.iv_refund, R.id.tv_dot_refund -> RefundListActivity.start(mContext)
            R.id.view_goods -> {
                OrderListActivity.start(mContext)
            }
            R.id.view_group_bg -> {
                GroupShoppingActivity.start(mContext, GroupShoppingActivity.PAGE_MINE)
            }
        }
    }

    /**
     * Starts the home, statistics and group requests together with no ordering between them; each
     * callback writes only the views of its own section. The home and group requests use
     * subscribeNoToast, the statistics request uses subscribeDef.
     */
    private fun getMineHomeData() {
        NetworkManager.mineApi().mineHome()
            .compose(getObservableTransformer())
            .subscribeNoToast(false) {
                // The nickname falls back to the username, then to the mobile number, taking the
                // first one that is not null.
                view!!.findViewById<TextView>(R.id.tv_nick).text = it!!.nickname ?: it.username ?: it.mobile
                ImageRequests.with(this)
                    .load(it.avatar)
                    .placeholder(R.mipmap.def_avatar)
                    .error(R.mipmap.def_avatar)
                    .into(view!!.findViewById<RatioImageView>(R.id.iv_avatar))

                // Missing counts show as "0"; the balance is passed through
                // FormatUtils.formatPrice; the gift card and help rows match the logged-out list.
                adapterSetting.setNewData(listOf(
                    MineSettingBean(R.mipmap.mine_icon_favorite, "收藏夹", it.numOfFavorites ?: "0"),
                    MineSettingBean(R.mipmap.mine_icon_coupon, "优惠券", it.numOfCoupons ?: "0"),
                    MineSettingBean(R.mipmap.mine_icon_integral, "积分", it.rewardPoint ?: "0"),
                    MineSettingBean(R.mipmap.mine_icon_money, "账户余额", FormatUtils.formatPrice(it.balance)),
                    MineSettingBean(R.mipmap.mine_icon_present, "礼品卡", "兑换"),
                    MineSettingBean(R.mipmap.mine_icon_help, "帮助中心")
                ))

                // The card shows only when the newest order exists and carries an id; otherwise
                // the whole group is hidden.
                if (it.newestOrderState != null && null != it.newestOrderState?.id) {
                    view!!.findViewById<Group>(R.id.group_goods_news).visibility = View.VISIBLE
                    ImageRequests.with(this)
                        .load(it.newestOrderState?.productImage)
                        .into(view!!.findViewById<ImageView>(R.id.iv_goods))
                    view!!.findViewById<TextView>(R.id.tv_goods_status).text =
                        it.newestOrderState?.stateDesc
                    view!!.findViewById<TextView>(R.id.tv_goods_status_desc).text =
                        it.newestOrderState?.logisticsState
                    view!!.findViewById<TextView>(R.id.tv_time).text = it.newestOrderState?.modifiedTime
                } else view!!.findViewById<Group>(R.id.group_goods_news).visibility = View.GONE

                // The footer goes straight to its end state, since the grid receives its full list
                // from this one response.
                view!!.findViewById<LinearLayout>(R.id.ll_load_more_loading).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tv_load_more_fail).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tv_load_more_end).visibility = View.VISIBLE

                adapterMayLike.setNewData(it.favorites)
                // The heading above the grid follows the list: hidden when it is null or empty,
                // shown otherwise.
                if (it.favorites.isNullOrEmpty()) view!!.findViewById<TextView>(R.id.tv_may_like).visibility = View.GONE
                else view!!.findViewById<TextView>(R.id.tv_may_like).visibility = View.VISIBLE
            }

        NetworkManager.orderApi().getStatistics()
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
                // Fills badges by position; e.g. orderNums [2, 0, 5] shows 2 on the pay badge,
                // hides the delivered badge and shows 5 on the received badge, leaving the last
                // two untouched. Counts past the fifth are skipped, and a null list changes
                // nothing.
                it?.orderNums?.forEachIndexed { index, num ->
                    if (index < tvDots.size) {
                        val tvDot = tvDots[index]
                        if (num <= 0) tvDot.visibility = View.GONE
                        else {
                            tvDot.visibility = View.VISIBLE
                            tvDot.text = num.toString()
                        }
                    }
                }
            }

        // Only the total of the user's groups in the grouping state is read from the response.
        NetworkManager.groupApi().getMyGroupList(1, EnumGroupState.GS_GROUPING, 1)
            .compose(getObservableTransformer())
            .subscribeNoToast(false) {
                // A null response counts as zero, which hides the notice.
                val total = it?.total ?: 0
                if (total>0){
                    view!!.findViewById<Group>(R.id.group_group_list).visibility =View.VISIBLE
                    val str = SpannableString("您还有${total}个团购订单未成团")
                    // The span colors only the number: for total 12 it runs from the first "12" in
                    // the message to that index plus 2. The text before the number has no digits,
                    // so indexOf lands on the number itself.
                    str.setSpan(
                        ForegroundColorSpan(Color.parseColor("#F31616")),
                        str.indexOf(total.toString()),
                        str.indexOf(total.toString()) + total.toString().length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    view!!.findViewById<TextView>(R.id.tv_group).text=str
                }else{
                    view!!.findViewById<Group>(R.id.group_group_list).visibility =View.GONE
                }
            }
    }
}
