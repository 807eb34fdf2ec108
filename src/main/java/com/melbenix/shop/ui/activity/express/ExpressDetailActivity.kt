/*
 * Shows the tracking history of one shipment, looked up by a logistics id from the launch extras,
 * and lets the user copy its tracking number. onViewReady binds the list and the copy button, then
 * loads once. A successful load stores the tracking number in a field, fills the number and
 * courier views and hands the history entries to the adapter. Copying reads the stored field,
 * because the number view also holds a label before the number.
 */
package com.melbenix.shop.ui.activity.express

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.ClipboardHelper
import app.prefs.subscribeDef
import app.toast.ToastUtils.showToast
import com.melbenix.shop.R
import com.melbenix.shop.adapter.express.ExpressDetailAdapter
import com.melbenix.shop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_express_detail.*

class ExpressDetailActivity : BaseActivity() {

    // The key must match the one start() writes. The id is read on first use, which is the getData
    // call.
    private val logisticsId: String? by lazy {
        mBundle?.getString("logisticsId")
    }

    companion object {
        fun start(context: Context, logisticsId: String?) {
            context.startActivity(
                Intent(context, ExpressDetailActivity::class.java).putExtra(
                    "logisticsId",
                    logisticsId
                )
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_express_detail
    }

    private val adapter = ExpressDetailAdapter()

    // This stays null until a load succeeds, and a failed load leaves it unchanged.
    private var trackingNumber: String? = null

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        // Clicks on tv_copy are routed to this activity's onClick override.
        tv_copy.setOnClickListener(this)
        getData()
    }

    private fun getData() {
        NetworkManager.logisticsApi().getLogisticsDetail(logisticsId)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, success = {
                trackingNumber = it?.trackingNumber
                tv_express_num.text = "运单号：${it?.trackingNumber}"
                tv_express_name.text=it?.courierName
                adapter.setNewData(it?.histories)
            })
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_copy -> {
                // The tracking number alone is copied; nothing before it has loaded.
                ClipboardHelper.copyToClipboard(trackingNumber)
                showToast("复制成功")
            }
            else -> {
            }
        }
    }
}
