/*
 * Shows the account balance with a paged history of balance changes, filterable by one category
 * and one month. A load with loadMore false asks for page 1, replaces the list and refreshes the
 * balance, while the history adapter's load-more callback asks for the next page and appends it.
 * Category clicks, a confirmed date, the reset button and onRestart all reload page 1 with the
 * current filters. getFilterDate and getFilterType read those filters from dateFilter and the
 * category adapter's checked item.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.subscribeDefWithCallbacks
import app.toast.LogUtils
import app.toast.ScreenUtil
import com.melbenix.shop.R
import com.melbenix.shop.adapter.BalanceCategoryAdapter
import com.melbenix.shop.adapter.BalanceHistoryAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.BalanceCategoryBean
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.recharge.OnlinePayRechargeActivity
import com.melbenix.shop.ui.activity.recharge.PrepaidCardRechargeActivity
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import com.melbenix.shop.ui.dialog.WheelDatePickerDialog
import kotlinx.android.synthetic.main.activity_my_account.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class MyAccountActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            // The intent is handed to LoginActivity.checkLoginJump instead of being started
            // directly.
            LoginActivity.checkLoginJump(context, Intent(context, MyAccountActivity::class.java))
        }
    }

    private val adapterCategory = BalanceCategoryAdapter()
    private val adapterHistory = BalanceHistoryAdapter()
    /**
     * Last page the server reported; it is left unchanged when the response has no currentPage.
     */
    private var pageIndex = 0
    private val sdf by lazy {
        (DateFormat.getInstance() as SimpleDateFormat).apply {
            applyPattern("yyyy-MM-dd HH:mm:ss")
        }
    }
    /**
     * Null means no filter, so both date bounds sent to the server are null.
     */
    private var dateFilter: Date? = null

    private fun getHistoryData(loadMore: Boolean, needLoading: Boolean) {
        // The page is 1 on a fresh load and pageIndex + 1 otherwise: after page 2 has loaded,
        // load-more asks for page 3. When the end callback gets false, the adapter is told the
        // load-more failed.
        NetworkManager.accountApi().getBalanceHistory(if (loadMore) pageIndex + 1 else 1, getFilterDate(true), getFilterDate(false), getFilterType())
                .compose(getObservableTransformer())
                .subscribeDefWithCallbacks(mContext, needLoading, success = { data ->
                    pageIndex = data?.stream?.currentPage ?: pageIndex
                    if (loadMore) adapterHistory.addData(data?.stream?.list ?: emptyList())
                    else {
                        // The balance is refreshed only on first-page loads, not when pages are
                        // appended.
                        tv_balance.text = FormatUtils.formatPrice(data?.balance)
                        adapterHistory.setNewData(data?.stream?.list)
                    }
                    if (data?.stream?.hasNext() == true) adapterHistory.loadMoreComplete()
                    else adapterHistory.loadMoreEnd()
                }, end = { if (!it) adapterHistory.loadMoreFail() })

    }

    private fun getFilterType() = adapterCategory.getCheckedItem()?.typeCode

    /**
     * The start bound formats dateFilter unchanged. The end bound moves to the last day of the
     * same month at 23:59:59, so a date in a 30-day month ends on the 30th and a leap-year
     * February date ends on the 29th.
     */
    private fun getFilterDate(start: Boolean) = dateFilter?.let {
        if (start) sdf.format(it)
        else Calendar.getInstance().apply {
            time = it
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
        }.run { sdf.format(time) }
    }.also {
        // Logs each bound, including null when no month is chosen.
        LogUtils.e("getFilterDate($start):$it")
    }

    override fun onViewReady() {
        super.onViewReady()
        setFullscreen()
        setStatusBarColor(Color.TRANSPARENT, false)
        // In fullscreen with a transparent status bar, the top bar's top padding is set to the
        // status bar height so its content sits below the bar.
        topbar.setPadding(topbar.paddingLeft, ScreenUtil.getStatusBarHeight(mContext), topbar.paddingRight, topbar.paddingBottom)
        rv_category.layoutManager = GridLayoutManager(mContext, 3)
        rv_category.adapter = adapterCategory
        // A checked item is unchecked and the label cleared; otherwise the item is checked and its
        // name shown.
        adapterCategory.doOnItemClick { _, bean, _, i ->
            if (bean.checked) {
                adapterCategory.check(i, false)
                tv_category.text = null
            } else {
                adapterCategory.check(i, true)
                tv_category.text = bean.nameString
            }
            getHistoryData(false, false)
            // Items can be clicked only while the panel is visible, so this toggle hides it after
            // a choice.
            switchCategoryVisibility()
        }
        adapterCategory.setNewData(BalanceCategoryBean.all())
        rv_history.layoutManager = LinearLayoutManager(mContext)
        rv_history.adapter = adapterHistory
        adapterHistory.setOnLoadMoreListener({ getHistoryData(true, false) }, rv_history)
        tv_recharge.setOnClickListener(this)
        tv_date.setOnClickListener(this)
        tv_category.setOnClickListener(this)
        // Only this first load passes needLoading true; the other reloads pass false.
        getHistoryData(false, true)
    }

    override fun autoStatusBarColor() = false

    override fun getLayoutId() = R.layout.activity_my_account

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_recharge -> {
                // Index 0 opens prepaid-card recharge and index 1 opens online-pay recharge.
                BottomSheetMenuDialog.Builder<String>(mContext)
                        .setItems(arrayOf("预付卡充值", "支付充值")) { dialog, i ->
                            when (i) {
                                0 -> PrepaidCardRechargeActivity.start(mContext)
                                1 -> OnlinePayRechargeActivity.start(mContext)
                            }
                            dialog.dismiss()
                        }
                        .show()
            }
            R.id.tv_date -> {
                // Stays selected while the picker is open and is cleared in setOnDismiss.
                tv_date.isSelected = true
                WheelDatePickerDialog.Builder(mContext)
                        .setDefaultDate(tv_date.text.toString(), "yyyy-MM")
                        .setOnDateSelected { date, confirmed ->
                            if (confirmed) {
                                // Only the filter and reload happen here; the label is set by the
                                // formatted-date callback.
                                dateFilter = date
                                getHistoryData(false, false)
                            }
                        }
                        .setOnFormattedSelected("yyyy-MM") { dateString, confirmed ->
                            if (confirmed) tv_date.text = dateString
                        }
                        .setNeutralButton("重置") { dialog ->
                            tv_date.text = null
                            // Clears both the filter and its label, then reloads with no date
                            // bounds.
                            dateFilter = null
                            dialog.dismiss()
                            getHistoryData(false, false)
                        }
                        .setOnDismiss {
                            tv_date.isSelected = false
                        }
                        .setCancelable(false)
                        .show()
            }
            R.id.tv_category -> {
                switchCategoryVisibility()
            }
        }
    }

    private fun switchCategoryVisibility() {
        // The selected state of tv_category tracks whether the category panel is shown.
        if (tv_category.isSelected) {
            tv_category.isSelected = false
            rv_category.visibility = View.GONE
        } else {
            tv_category.isSelected = true
            rv_category.visibility = View.VISIBLE
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads page 1 when the user returns, for example from a recharge screen, so the balance
        // and history shown are current.
        getHistoryData(false, false)
    }

}
