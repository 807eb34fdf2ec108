/*
 * Runs a two-step phone form. getCode requests a VS_BIND SMS code for the typed number and then
 * locks the code button for 60 seconds. bindPhone sends the number, the code and every extra from
 * start in one request. The returned user goes to MelbenixApplication.onLogin and the screen
 * closes.
 */
package com.melbenix.shop.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumSMSCode
import app.network.NetworkManager
import app.prefs.subscribeDefWithResult
import app.toast.ActivityStack
import app.toast.AppInfo
import app.toast.KeyboardUtil
import app.toast.ToastUtils
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_change_phone.*
import java.util.concurrent.TimeUnit

/**
 * Binds a new phone number. With a token (the old phone verified in VerifyPhoneActivity) it
 * changes the account's phone; with a third-party uid (login answered code 63) it binds the phone
 * to that login, which logs the user in.
 */
class ChangePhoneActivity : BaseActivity() {

    private val token by lazy { mBundle?.getString("token") }
    /**
     * Read with get and a nullable cast because start may store no login type, and getInt would
     * turn a missing value into 0.
     */
    private val loginType by lazy { mBundle?.get("loginType") as Int? }
    private val uid by lazy { mBundle?.getString("uid") }
    private val nickname by lazy { mBundle?.getString("nickname") }
    private val avatar by lazy { mBundle?.getString("avatar") }

    override fun getLayoutId(): Int = R.layout.activity_change_phone

    override fun onViewReady() {
        super.onViewReady()
        // A uid marks binding mode; without one, the screen changes the current phone.
        topBar?.setTitle(if (uid.isNullOrEmpty()) "更换手机号" else "绑定手机号")
        tv_get_code.setOnClickListener(this)
        btn_done.setOnClickListener(this)
        KeyboardUtil.showKeyboard(et_phone)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_get_code -> getCode()
            R.id.btn_done -> bindPhone()
        }
    }

    private fun getCode() {
        // Only emptiness is checked before the code request goes out.
        if (et_phone.text.isNullOrEmpty()) {
            ToastUtils.showToast("请输入手机号")
            return
        }
        NetworkManager
            .mineApi()
            .sendSmsCode(et_phone.text.toString(), EnumSMSCode.VS_BIND)
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { bean, result ->
                // Debug builds fill in the code returned by the server
                if (AppInfo.isDebug) et_code.setText(bean?.validationCode)

                // The focus moves and the button locks only after the request has returned.
                KeyboardUtil.showKeyboard(et_code)
                startCountdown()
                ToastUtils.showToast(result?.errorMessage)
            }
    }

    /**
     * Locks the code button for GET_CODE_INTERVAL seconds. intervalRange emits 0 through 59, the
     * first value at once and then one per second, and completes right after the last tick.
     */
    private fun startCountdown() {
        tv_get_code.isEnabled = false
        tv_get_code.setTextColor(Color.parseColor("#888888"))
        Flowable
            .intervalRange(0, GET_CODE_INTERVAL, 0, 1, TimeUnit.SECONDS)
            .compose(getFlowableTransformer())
            .doOnNext {
                // Counts down: a tick of 0 shows 60秒, and 59 shows 1秒.
                tv_get_code.text = String.format("%d秒", GET_CODE_INTERVAL - it)
            }
            .doOnComplete {
                // On completion the label, the orange color and the enabled state return, so a new
                // code can be requested.
                tv_get_code.text = "获取验证码"
                tv_get_code.setTextColor(Color.parseColor("#F18D00"))
                tv_get_code.isEnabled = true
            }
            .subscribe()
    }

    private fun bindPhone() {
        if (et_phone.text.isNullOrEmpty()) {
            ToastUtils.showToast("请输入手机号")
            return
        }
        if (et_code.text.isNullOrEmpty()) {
            ToastUtils.showToast("请输入验证码")
            return
        }
        // One call serves both modes; any extra that start did not receive is sent as null.
        NetworkManager
            .mineApi()
            .bindPhone(et_phone.text.toString(), et_code.text.toString(), token, loginType, uid, nickname, avatar)
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { user, result ->
                ToastUtils.showToast(result?.errorMessage)
                // Stores the login (binding) or the new phone number (change)
                MelbenixApplication.onLogin(user)
                // In change mode VerifyPhoneActivity also closes, so the user returns past
                // verification. In binding mode the caller that used REQUEST_BIND gets RESULT_OK.
                if (uid.isNullOrEmpty()) {
                    ActivityStack.finishActivity(VerifyPhoneActivity::class.java)
                } else {
                    setResult(Activity.RESULT_OK)
                }
                finish()
            }
    }

    companion object {

        /**
         * The lockout in seconds, which is both the number of ticks and the first label.
         */
        const val GET_CODE_INTERVAL = 60L

        const val REQUEST_BIND = 1301

        /**
         * From an Activity it is started for a result, so a login screen hears of a binding
         * (RESULT_OK under REQUEST_BIND).
         */
        fun start(
            context: Context,
            token: String?,
            loginType: Int? = null,
            uid: String? = null,
            nickname: String? = null,
            avatar: String? = null
        ) {
            // These extra keys must match the names the lazy properties read.
            val intent = Intent(context, ChangePhoneActivity::class.java)
                .putExtra("token", token)
                .putExtra("loginType", loginType)
                .putExtra("uid", uid)
                .putExtra("nickname", nickname)
                .putExtra("avatar", avatar)
            // Only an Activity can start for a result; when started from any other context, no
            // result comes back.
            if (context is Activity) context.startActivityForResult(intent, REQUEST_BIND)
            else context.startActivity(intent)
        }
    }
}
