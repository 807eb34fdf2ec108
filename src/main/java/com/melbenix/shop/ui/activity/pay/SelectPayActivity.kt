/*
 * Runs the checkout screen for one order: it loads the amount due, the balance and the payment
 * types, then pays by WeChat, Alipay, balance, or balance mixed with a third-party method.
 * getPayWay fills the adapter and sets whether balance and mixed payment are offered, and the
 * check-change listener rewrites the mixed-payment label. The pay button sends plain WeChat or
 * Alipay straight to their SDKs, while balance and mixed payment first go through the SMS
 * validation dialog and payByBalance. Every success path ends in onPaySuccess, which opens the
 * result screen and closes this one.
 */
package com.melbenix.shop.ui.activity.pay

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeDefWithResult
import app.prefs.subscribeDefWithResultCallbacks
import app.toast.AppInfo
import app.toast.ToastUtils
import app.ui.observer.ValueObserver
import app.wxapi.callback.WechatPayHelper
import com.alipay.sdk.app.PayTask
import com.melbenix.shop.R
import com.melbenix.shop.adapter.SelectPayAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.PaySMSCodeBean
import com.melbenix.shop.bean.SelectPayData
import com.melbenix.shop.bean.WXPayResultBean
import com.melbenix.shop.ui.dialog.ValidationCodeDialog
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observable
import io.reactivex.Observer
import kotlinx.android.synthetic.main.activity_select_pay.*
import java.lang.ref.WeakReference
import java.math.BigDecimal

class SelectPayActivity : BaseActivity() {

    private var money: String? = null
    private var balance: String? = null
    private var unpaidPrice: String? = null

    /**
     * Built on first use. The first callback pays with the entered code and the currently checked
     * pay type; the second asks the server for a new SMS code.
     */
    private val validationCodeDialog by lazy {
        ValidationCodeDialog(
            mContext,
            { text, _ ->
                val payWay = adapter.getCheckPayWay()
                payByBalance(text, payWay?.payTypeId)
            },
            {
                getBalancePaySMSCode()
            }
        )
    }

    private val wxApi by lazy {
        WXAPIFactory.createWXAPI(mContext, null)
    }
    private val adapter = SelectPayAdapter()

    /**
     * Read from the "orderId" extra that start() puts in the intent, and sent with every payment
     * request.
     */
    private val orderId by lazy {
        mBundle?.getString("orderId")
    }

    companion object {
        fun start(context: Context, orderId: String?) {
            val intent = Intent(context, SelectPayActivity::class.java)
                .putExtra("orderId", orderId)
            context.startActivity(intent)
        }
    }

    /**
     * isSuccessful accepts every result map, so all Alipay outcomes reach handleSuccess, and the
     * loading hooks are left empty so this observer shows no loading indicator.
     */
    private fun getAlipayObserver(): Observer<Map<String, String>> {
        return object : ValueObserver<Map<String, String>>(null){
            override fun isSuccessful(t: Map<String, String>): Boolean = true
            override fun handleSuccess(t: Map<String, String>?) {
                val resultStatus = t?.get("resultStatus")
                // "9000" opens the result screen; "8000" and "6004" show the same processing
                // dialog and "5000" a repeat-payment dialog, and all three close the screen when
                // confirmed; the remaining codes only show a toast and leave the screen open for
                // another try.
                when (resultStatus) {
                    "9000" -> {
                        ToastUtils.showToast("支付成功")
                        onPaySuccess()
                    }
                    "8000" -> AlertDialog.Builder(mContext)
                        .setTitle("支付结果")
                        .setMessage("正在处理中,请稍候到订单列表查看支付状态")
                        .setCancelable(false)
                        .setPositiveButton("确定") { _, _ ->
                            finish()
                        }.show()
                    "6004" -> AlertDialog.Builder(mContext)
                        .setTitle("支付结果")
                        .setMessage("正在处理中,请稍候到订单列表查看支付状态")
                        .setCancelable(false)
                        .setPositiveButton("确定") { _, _ ->
                            finish()
                        }.show()
                    "5000" -> AlertDialog.Builder(mContext)
                        .setTitle("支付结果")
                        .setMessage("请勿重复支付,请到订单列表查看支付状态")
                        .setCancelable(false)
                        .setPositiveButton("确定") { _, _ ->
                            finish()
                        }.show()
                    "6002" -> ToastUtils.showToast("网络异常")
                    "6001" -> onPayFail("用户取消支付")
                    "4000" -> {
                        ToastUtils.showToast("订单支付失败")
                        onPayFail(null)
                    }
                    else -> {
                        // Any unlisted status shows the SDK's memo text, or a generic
                        // unknown-error message when the map has none.
                        val memo = t?.get("memo") ?: "未知错误"
                        onPayFail(memo)
                    }
                }
            }

            override fun showLoading(contextRef: WeakReference<Context>?, msg: CharSequence?) {
            }

            override fun dismissLoading(contextRef: WeakReference<Context>?) {
            }
        }
    }

    private fun getBalance(): String{
        // Turns a null or empty balance into "0" so the BigDecimal arithmetic below always has a
        // number to parse.
        return if (balance.isNullOrEmpty())"0" else balance!!
    }

    /**
     * On success it starts the dialog's countdown, shows the phone number the code went to, and
     * opens the dialog if it is not already open and the activity is still alive.
     */
    private fun getBalancePaySMSCode(){
        NetworkManager.payApi().sendSmsCode()
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { data: PaySMSCodeBean?, _ ->
                validationCodeDialog.startCountdown()
                validationCodeDialog.setPhone(data?.mobile)
                // Debug builds fill in the code returned by the server so the flow can be tested
                // without a phone.
                if (AppInfo.isDebug) {
                    validationCodeDialog.setText(data?.validationCode)
                }
                if (!validationCodeDialog.isShowing && !isFinishing && !isDestroyed) validationCodeDialog.show()
            }
    }

    private fun getPayWay() {
        NetworkManager.payApi().getPayInfo(orderId)
            .compose(getObservableTransformer())
            .subscribeDef<SelectPayData>(mContext) {
                money = it?.totalPrice
                balance = it?.balance
                unpaidPrice = it?.unpaidPrice // 待支付金额
                tv_money.text = FormatUtils.formatPrice(unpaidPrice)
                adapter.setNewData(it?.payTypes) // 支付方式列表
                adapter.check(0)
                // With balance 30.00 and unpaid 100.00 the comparison is negative and the balance
                // is not zero, so the balance row is disabled and the mixed-payment checkbox is
                // shown; a balance of 120.00 gives a non-negative result and enables balance
                // payment.
                val balanceVsUnpaid = BigDecimal(getBalance()).compareTo(BigDecimal(unpaidPrice)) // 余额小于待支付金额
                val balanceAmount = BigDecimal(getBalance()).toDouble()
                // The check on balanceAmount separates a zero balance from a balance that is merely too small.
                // A zero balance such as "0.00" gives 0.0 and hides mixed payment entirely.
                if (balanceVsUnpaid < 0 && balanceAmount != 0.0) {
                    adapter.enableBalancePay = false
                    cb_mix_pay.visibility = View.VISIBLE
                } else if (balanceAmount == 0.0) {
                    adapter.enableBalancePay = false
                    cb_mix_pay.visibility = View.GONE
                } else {
                    adapter.enableBalancePay = true
                    cb_mix_pay.visibility = View.GONE
                }
            }
    }

    private fun goWechatPay(bean : WXPayResultBean?){
        // Only success, user cancel and ERR_COMM are handled; any other error code gets no
        // response.
        WechatPayHelper.pay(wxApi,bean!!) {
            when (it?.errCode) {
                BaseResp.ErrCode.ERR_OK -> { //成功
                    onPaySuccess()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> { //取消
                    onPayFail("用户取消支付")
                }
                BaseResp.ErrCode.ERR_COMM -> { // -1 错误
                    onPayFail(null)
                }
            }
        }
    }

    /**
     * Only shows the message, so the activity stays open and the user can choose a method and pay
     * again.
     */
    private fun onPayFail(msg:String?){
        ToastUtils.showToast(msg)
    }

    private fun onPaySuccess(){
        // Passes the order's total price, not the unpaid remainder, to the result screen.
        PayResultActivity.start(mContext, true, money, orderId)
        finish()
    }

    /**
     * 支付宝支付
     */
    private fun payByAlipay() {
        // The order's signed body is fetched, and then PayTask.payV2 runs inside flatMap, so its
        // result map becomes the next item that getAlipayObserver handles.
        NetworkManager.payApi().getAlipayInfo(orderId)
            .flatMap { response ->
                val payTask = PayTask(this@SelectPayActivity)
                val body = response.data?.body
                Observable.just(payTask.payV2(body, true))
            }
            .compose(getObservableTransformer())
            .subscribe(getAlipayObserver())
    }

    /**
     * 余额支付
     */
    private fun payByBalance(validationCode: String, payType: Int?) {
        // Pay type 3 goes to the server as a null type, which means balance only; 1 and 2 are sent
        // as the method that pays the rest.
        val validationCodeType = if (payType == 3)null else payType
        NetworkManager.payApi().payBalance(orderId, validationCode, validationCodeType)
            .compose(getObservableTransformer())
            .subscribeDefWithResultCallbacks(mContext,
                success = { data, resultData ->
                val errorMessage = resultData?.errorMessage
                ToastUtils.showToast(errorMessage)
                if (payType == 2 && !data?.body.isNullOrEmpty()) {
                    val body = data?.body
                    Observable.just(body)
                        .map {
                            PayTask(this).payV2(it, true)
                        }
                        .compose(getObservableTransformer())
                        .subscribe(getAlipayObserver())
                } else if (payType == 1 && !data?.sign.isNullOrEmpty()) {
                    val wxPayBean = data?.toWXPayResultBean()
                    goWechatPay(wxPayBean)
                } else {
                    onPaySuccess()
                }
            },
                fail = { response->
                if (response.code == 59){
                    val data = response.data
                    if(payType == 2 && !data?.body.isNullOrEmpty()){
                        val body = data?.body
                        Observable.just(body)
                            .map {
                                PayTask(this).payV2(it, true)
                            }
                            .compose(getObservableTransformer())
                            .subscribe(getAlipayObserver())
                    }else if (payType == 1 && !data?.sign.isNullOrEmpty()){
                        val wxPayBean = data?.toWXPayResultBean()
                        goWechatPay(wxPayBean)
                    }else{
                        onPayFail(response.errorMessage)
                    }
                }else{
                    onPayFail(response.errorMessage)
                }
                true
            })
    }

    /**
     * 微信支付
     */
    private fun payByWechat() {
        // Checked before any network call, so no WeChat order is requested when the app is
        // missing.
        if (!wxApi.isWXAppInstalled) {
            ToastUtils.showToast("未安装微信")
            return
        }
        NetworkManager.payApi().getWechatInfo(orderId)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks<WXPayResultBean>(
                mContext,
                success = { data ->
                    goWechatPay(data)
                },
                fail = {
                    onPayFail(it.errorMessage)
                    false
                })
    }

    override fun getLayoutId() = R.layout.activity_select_pay

    /**
     * The WeChat API is registered before any payment can start, and getPayWay runs last so the
     * check-change listener is already attached when adapter.check(0) selects the first row.
     */
    override fun onViewReady() {
        super.onViewReady()
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.isNestedScrollingEnabled = false
        rv.adapter = adapter

        adapter.doOnCheckChange {
            // Mixed payment needs a third-party method for the remainder, so nothing checked or
            // the balance-only type 3 unchecks and disables the box.
            if (it == null || it.payTypeId == 3) {
                cb_mix_pay.isChecked = false
                cb_mix_pay.isEnabled = false
                cb_mix_pay.text = "如需使用余额进行合并支付，请先选择其他支付方式"
            } else {
                cb_mix_pay.isEnabled = true
                // Remainder after the balance: unpaid 100.00 minus balance 30.00 gives "70.00",
                // which is shown as the amount paid by the chosen method.
                val unpaid = BigDecimal(unpaidPrice).subtract(BigDecimal(getBalance())).toPlainString()
                val unpaidStr = FormatUtils.formatPrice(unpaid).toString()
                val balance = FormatUtils.formatPrice(getBalance()).toString()
                val payTypeName = it.payTypeName
                val textStr = "使用合并支付 余额支付$balance ${payTypeName}支付$unpaidStr"
                val spannableString = SpannableString(textStr)
                // Both amounts are found by their first indexOf match in the label and colored
                // red.
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F31616")),
                    textStr.indexOf(balance), textStr.indexOf(balance) + balance.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F31616")),
                    textStr.indexOf(unpaidStr), textStr.indexOf(unpaidStr) + unpaidStr.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                cb_mix_pay.text = spannableString
            }
        }
        btn_pay.setOnClickListener(this)
        getPayWay()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btn_pay -> {
                val payWay = adapter.getCheckPayWay()
                if (payWay == null) {
                    ToastUtils.showToast("请选择支付方式")
                    return
                }
                // A checked but disabled box does not count, so a balance-only selection never
                // triggers mixed payment.
                val checkMix = cb_mix_pay.isChecked && cb_mix_pay.isEnabled
                when {
                    !checkMix && payWay.payTypeId == 1 -> {
                        payByWechat()
                    }
                    !checkMix && payWay.payTypeId == 2 -> {
                        payByAlipay()
                    }
                    else -> {
                        if (!validationCodeDialog.isShowing && !isFinishing && !isDestroyed)
                            validationCodeDialog.show()
                    }
                }
            }
        }
    }
}
