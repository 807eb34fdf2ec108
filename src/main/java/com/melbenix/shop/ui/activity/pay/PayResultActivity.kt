/*
 * Shows whether a payment succeeded and the amount paid, then sends the user to the order or to
 * the home screen. start packs the three values into the intent. The lazy properties read them
 * from mBundle the first time onViewReady touches them. onClick routes the tap and then closes
 * this screen.
 */
package com.melbenix.shop.ui.activity.pay

import android.content.Context
import android.content.Intent
import android.view.View
import app.prefs.FormatUtils
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import kotlinx.android.synthetic.main.activity_pay_result.*

/**
 * 支付结果
 */
class PayResultActivity : BaseActivity() {

    companion object {
        fun start(context: Context, success: Boolean, money: String?, orderId: String?) {
            context.startActivity(
                Intent(context, PayResultActivity::class.java)
                    .putExtra("success", success)
                    .putExtra("money", money)
                    .putExtra("orderId", orderId)
            )
        }
    }

    // If the extra or the bundle is missing, this gives false, so the screen falls back to the
    // failure text.
    private val success by lazy { mBundle?.getBoolean("success", false) ?: false }
    private val money by lazy { mBundle?.getString("money") }
    private val orderId by lazy { mBundle?.getString("orderId") }

    override fun getLayoutId() = R.layout.activity_pay_result

    override fun onViewReady() {
        super.onViewReady()
        tv_result.text = if (success) "支付成功" else "支付失败"
        // The selected state mirrors success, so state_selected drawables or colours can style the
        // two results differently.
        tv_result.isSelected = success
        tv_money.text = FormatUtils.formatPrice(money)
        btn_order.setOnClickListener(this)
        btn_home.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            //查看订单
            R.id.btn_order -> OrderDetailActivity.start(mContext, orderId)
            //返回首页
            R.id.btn_home -> MainActivity.open(mContext)
        }
        // This runs after every click that reaches this method, whichever branch matched, so the
        // result screen is not left under the screen just opened.
        finish()
    }
}
