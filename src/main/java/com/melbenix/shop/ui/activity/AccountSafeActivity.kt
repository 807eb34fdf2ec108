/*
 * Account-security screen whose three tappable views all route through one onClick. Password
 * change and phone change both go to VerifyPhoneActivity and differ only by Mode. Account deletion
 * first needs confirmation in a non-cancelable dialog. Only then does destroyAccount send the
 * request. When the request's result callback runs, the response message appears in another
 * non-cancelable dialog. Confirming that dialog logs out and then opens MainActivity.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.network.NetworkManager
import app.prefs.subscribeDefWithResult
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.Base
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.network.BaseResponse

class AccountSafeActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AccountSafeActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_safe
    }

    override fun onViewReady() {
        super.onViewReady()

        // The activity itself is the listener, so these clicks arrive in onClick below.
        findViewById<TextView>(R.id.tv_password).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_destroy).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (view?.id) {
            R.id.tv_password -> {
                VerifyPhoneActivity.start(
                    mContext,
                    VerifyPhoneActivity.Mode.UPDATE_PASSWORD
                )
            }
            R.id.ll_phone -> {
                VerifyPhoneActivity.start(
                    mContext,
                    VerifyPhoneActivity.Mode.CHANGE_PHONE
                )
            }
            // Cancelable is false, so the user must tap a button. Only the positive button leads
            // to the deletion request, and the negative button just closes the dialog.
            R.id.tv_destroy -> {
                AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setCancelable(false)
                    .setMessage("注销账户将清空账户相关信息并无法恢复，包括但不限于：购物车、清关信息、优惠券、收藏夹、咨询反馈、礼品卡、浏览历史、物流信息、会员信息、会员积分、交易流水、订单信息、预付卡、收货地址等。且如有需要退款的订单，将有可能无法退款，是否继续？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("继续") { _, _ ->
                        destroyAccount()
                    }
                    .show()
            }
        }
    }

    /**
     * Sends the delete request through the base activity's transformer. On a result it shows
     * response.errorMessage and waits for OK before logging out and returning to MainActivity.
     */
    private fun destroyAccount() {
        NetworkManager
            .mineApi()
            .destroyAccount()
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { _: Base?, response: BaseResponse<Base>? ->
                AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setCancelable(false)
                    .setMessage(response!!.errorMessage)
                    .setPositiveButton("确定") { _, _ ->
                        MelbenixApplication.onLogout()
                        // onLogout runs before MainActivity opens, so MainActivity starts without
                        // the old user.
                        MainActivity.open(mContext)
                    }.show()
            }
    }
}
