/*
 * Lists the refundable goods of one order and lets the user check some of them. Submitting
 * forwards the orderId and the checked items to SubmitRefundActivity. orderId arrives as an extra
 * from start and is used both to fetch the list and to pass it on. The list is fetched once, in
 * onViewReady.
 */
package com.melbenix.shop.ui.activity.refund

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.toast.ToastUtils
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.adapter.refund.RefundSelectGoodsAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.view.TopBar

class SelectRefundGoodsActivity :BaseActivity(){
    companion object {
        fun start(context: Context, orderId:String?){
            context.startActivity(Intent(context,SelectRefundGoodsActivity::class.java).putExtra("orderId",orderId))
        }
    }
    /**
     * Null when start received a null orderId. It is passed unchanged to both listRefundGoods and
     * SubmitRefundActivity.
     */
    private val orderId:String? by lazy {
        mBundle?.getString("orderId")
    }
    private val adapter = RefundSelectGoodsAdapter()
    override fun getLayoutId(): Int = R.layout.activity_select_refund_goods
    private fun getData() {
        NetworkManager.refundApi().listRefundGoods(orderId).compose(
            getObservableTransformer()).subscribeDef(mContext, success = { list ->
            adapter.setNewData(list)
        })
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if(action == TopBar.Action.ACTION_RIGHT){
            MessageCenterActivity.start(mContext)
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if(v?.id == R.id.btn_submit){
            val checkedItem = adapter.listCheckedItem()
            // An empty selection shows a toast and does not navigate.
            if(checkedItem.isEmpty()){
                ToastUtils.showToast("请选择要退款的商品")
            }else{
                // This screen is not finished, so it remains beneath the submission screen.
                SubmitRefundActivity.start(mContext,orderId,checkedItem)
            }
        }
    }
    override fun onViewReady() {
        super.onViewReady()
        findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = this@SelectRefundGoodsActivity.adapter
            animation = null
            itemAnimator = null
        }
        // Clicks on the submit button are routed to this activity's onClick override.
        findViewById<Button>(R.id.btn_submit).setOnClickListener(this)
        getData()
    }
}
