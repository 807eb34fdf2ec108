/*
 * Shows one rush sale's product list, chosen by the type argument, with a countdown to its end
 * when in progress or to its start otherwise. onViewReady sets the labels, list, clicks and
 * listeners, then calls getData. getData loads the rush detail, keeps its id in rushId, restarts
 * the countdown and fills the adapter. Pull-to-refresh and countdown end both reload the same
 * detail, and reminder requests reuse the rushId from the latest load.
 */
package com.melbenix.shop.ui.fragment

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeDefWithResult
import app.network.NetworkManager
import app.toast.ToastUtils
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.adapter.RushListAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.EnumRushState
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import kotlinx.android.synthetic.main.fragment_rush_list.*

class RushListFragment : BaseFragment() {
    companion object {
        /**
         * Stores type in the arguments bundle, where the lazy type property reads it back.
         */
        fun newInstance(type: Int) = RushListFragment().apply {
            arguments = bundleOf("type" to type)
        }
    }

    // 1进行中
    private val type by lazy { mBundle?.getInt("type") }
    // Chooses the label text, the countdown field and the action-button behaviour; it is computed
    // once, so the mode is fixed for the fragment's life.
    private val isInProgress by lazy { type == EnumRushState.RS_IN_PROGRESS }

    private val adapter by lazy { RushListAdapter(isInProgress) }

    private var rushId: String? = null

    override fun getLayoutId() = R.layout.fragment_rush_list

    override fun onViewReady() {
        super.onViewReady()
        if (isInProgress) {
            tv_tip.visibility = View.VISIBLE
            tv_countdown_tip.text = "距结束"
        } else {
            tv_tip.visibility = View.GONE
            tv_countdown_tip.text = "距开始"
        }
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        adapter.setEmptyView(EmptyHelper.getRushListEmptyView(mContext, rv))
        // The empty view stays hidden until a load succeeds, so the placeholder does not show
        // before data arrives.
        adapter.isUseEmpty(false)
        adapter.doOnChildItemClick { _, item, view, _ ->
            when (view.id) {
                R.id.iv_icon, R.id.tv_title -> GoodsDetailActivity.start(mContext, item.productId)
                // When in progress the button opens the product; otherwise a logged-in user asks
                // for a reminder and anyone else is sent to login.
                R.id.tv_action ->
                    if (isInProgress) {
                        GoodsDetailActivity.start(mContext, item.productId)
                    } else {
                        if (MelbenixApplication.isLogin()) {
                            NetworkManager.messageCenterApi()
                                .remindRush(rushId, item.productId)
                                .compose(getObservableTransformer())
                                .subscribeDefWithResult(mContext, success = ShowMessageCallback)
                        } else {
                            LoginActivity.start(mContext)
                        }
                    }
            }
        }
        // Reaching zero means the rush state has changed, so the detail is fetched again.
        cv.setOnCountdownEndListener {
            getData()
        }
        srl.setOnRefreshListener { getData() }
        getData()
    }

    private fun getData() {
        // The spinner is cleared in the end callback passed below.
        srl.isRefreshing = true
        NetworkManager.rushApi().getRushDetail(type)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(mContext, false, end = { _ -> srl.isRefreshing = false },
                success = { rushDetailBean ->
                    rushId = rushDetailBean?.id
                    if (isInProgress) {
                        // A missing bean or countdown value falls back to 0 milliseconds.
                        cv.start(rushDetailBean?.endCountdownMillisecond ?: 0L)
                    } else {
                        cv.start(rushDetailBean?.startCountdownMillisecond ?: 0L)
                    }
                    group_tip.visibility = if (rushDetailBean?.products.isNullOrEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    adapter.setNewData(rushDetailBean?.products)
                    adapter.isUseEmpty(true)
                })
    }

    // Shared stateless callback that toasts the response's errorMessage after a reminder request.
    private object ShowMessageCallback : (Any?, BaseResponse<Any>?) -> Unit {
        override fun invoke(p1: Any?, p2: BaseResponse<Any>?) {
            ToastUtils.showToast(p2?.errorMessage)
        }
    }
}
