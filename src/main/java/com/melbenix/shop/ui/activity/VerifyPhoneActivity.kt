/*
 * Verifies a phone number by SMS code before opening one of three follow-up screens: change phone,
 * update password, or recover a forgotten password. start puts the chosen Mode into the intent,
 * and onViewReady reads it back and shapes the layout. Clicks then lead to getCode, which requests
 * an SMS and starts a countdown, or to checkCode, which submits the code and forwards the returned
 * validation token. The mode field is the shared state that each helper switches on.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumSMSCode
import app.toast.AppInfo
import app.toast.KeyboardUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import app.network.NetworkManager
import app.prefs.FormatUtils
import com.melbenix.shop.utils.SpHelper
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_verify_phone.*
import java.util.concurrent.TimeUnit

class VerifyPhoneActivity : BaseActivity() {

    enum class Mode(val code: Int) {
        UPDATE_PASSWORD(0),
        CHANGE_PHONE(1),
        FORGET_PASSWORD(2)
    }

    /**
     * Read once, lazily, from stored preferences; only CHANGE_PHONE and UPDATE_PASSWORD send this
     * number, while FORGET_PASSWORD uses the typed one.
     */
    private val phone by lazy { SpHelper.phone }

    /**
     * Masked form of the stored phone, shown only in the tip text of the two modes that verify the
     * bound number; it is null when no phone is stored.
     */
    private val secretPhone by lazy { phone?.let { FormatUtils.maskPhone(it) } }

    private var mode: Mode = Mode.UPDATE_PASSWORD


    override fun getLayoutId(): Int = R.layout.activity_verify_phone

    override fun getTopBarId(): Int = R.id.topbar

    override fun onViewReady() {
        super.onViewReady()
        // The extra holds Mode.code but is used as an index into values(), which lines up only
        // while each code equals its ordinal; for example FORGET_PASSWORD stores 2 and values()[2]
        // is FORGET_PASSWORD. A missing bundle or extra falls back to UPDATE_PASSWORD.
        mode = Mode.values()[mBundle?.getInt("modeCode", Mode.UPDATE_PASSWORD.ordinal) ?: Mode.UPDATE_PASSWORD.ordinal]
        when (mode) {
            Mode.CHANGE_PHONE -> {
                et_phone.visibility = View.GONE
                underline_1.visibility = View.GONE
                tv_tip.visibility = View.VISIBLE

                topbar.setTitle("绑定手机号")
                btn_next.text = "换绑手机号"
                tv_tip.text = String.format("为确保账号安全，换绑手机前需验证已绑定手机号%s", secretPhone)
                KeyboardUtil.showKeyboard(et_code)
            }
            Mode.UPDATE_PASSWORD -> {
                et_phone.visibility = View.GONE
                underline_1.visibility = View.GONE
                tv_tip.visibility = View.VISIBLE

                topbar.setTitle("修改登录密码")
                btn_next.text = "下一步"
                tv_tip.text = String.format("为确保账号安全，修改登录密码前需验证已绑定手机号%s", secretPhone)
                KeyboardUtil.showKeyboard(et_code)
            }
            // Only this mode shows the phone input, because the user may not be logged in and must
            // type the number.
            Mode.FORGET_PASSWORD -> {
                topbar.setTitle("找回密码")
                btn_next.text = "下一步"

                et_phone.visibility = View.VISIBLE
                underline_1.visibility = View.VISIBLE
                tv_tip.visibility = View.GONE
                KeyboardUtil.showKeyboard(et_phone)
            }
        }
        tv_get_code.setOnClickListener(this)

        btn_next.setOnClickListener(this)
    }

    private fun getCode() {
        val phoneForApiParameter = getPhoneForApiParameter()
        if (phoneForApiParameter.isNullOrEmpty()) {
            ToastUtils.showToast("请输入手机号")
            return
        }
        // Builds the request from the mode-dependent phone and SMS type. In the callback, it
        // focuses the code field, starts the countdown and toasts the server's message.
        NetworkManager
            .mineApi()
            .sendSmsCode(getPhoneForApiParameter(), getSMSCodeType())
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { bean, result ->
                // Debug builds fill in the code returned by the server
                if (AppInfo.isDebug) et_code.setText(bean?.validationCode)

                KeyboardUtil.showKeyboard(et_code)
                startCountdown()
                ToastUtils.showToast(result?.errorMessage)
            }
    }

    private fun getPhoneForApiParameter(): String? {
        return when (mode) {
            Mode.UPDATE_PASSWORD -> phone
            Mode.CHANGE_PHONE -> phone
            Mode.FORGET_PASSWORD -> et_phone.text.toString()
        }
    }

    /**
     * Both password modes ask for the same reset code type; only CHANGE_PHONE asks for the bind
     * type.
     */
    private fun getSMSCodeType(): Int {
        return when (mode) {
            Mode.CHANGE_PHONE -> EnumSMSCode.VS_BIND
            Mode.FORGET_PASSWORD -> EnumSMSCode.VS_RESET
            Mode.UPDATE_PASSWORD -> EnumSMSCode.VS_RESET
        }
    }

    /**
     * Disables and greys the request link so no second SMS can be requested until the countdown
     * completes and re-enables it.
     */
    private fun startCountdown() {
        tv_get_code.isEnabled = false
        tv_get_code.setTextColor(Color.parseColor("#888888"))
        Flowable
            .intervalRange(0, GET_CODE_INTERVAL, 0, 1, TimeUnit.SECONDS)
            .compose(getFlowableTransformer())
            .doOnNext {
                // intervalRange(0, 60, ...) emits 0 through 59 one second apart, so the label
                // reads 60秒 first and 1秒 last before completion restores it.
                tv_get_code.text = String.format("%d秒", GET_CODE_INTERVAL - it)
            }
            .doOnComplete {
                LogUtils.e("doOnComplete")
                tv_get_code.text = "获取验证码"
                tv_get_code.setTextColor(Color.parseColor("#F18D00"))
                tv_get_code.isEnabled = true
            }
            .subscribe()
    }

    private fun checkCode() {
        val phoneForApiParameter = getPhoneForApiParameter()
        if (phoneForApiParameter.isNullOrEmpty()) {
            ToastUtils.showToast("请输入手机号")
            return
        }
        // This repeats the code check done in onClick, so the method rejects an empty code on its
        // own, after the phone check.
        if (et_code.text.isNullOrEmpty()) {
            ToastUtils.showToast("请输入验证码")
            return
        }
        NetworkManager
            .mineApi()
            .verifySmsCode(getPhoneForApiParameter(), et_code.text.toString(), getSMSCodeType())
            .compose(getObservableTransformer())
            .subscribeDef(mContext) {
                // The token returned for a verified code is what the next screen receives.
                // FORGET_PASSWORD opens the same password screen as UPDATE_PASSWORD, with an extra
                // true argument.
                val token = it!!.validationToken!!
                when (mode) {
                    Mode.CHANGE_PHONE -> ChangePhoneActivity.start(mContext, token)
                    Mode.FORGET_PASSWORD -> UpdatePasswordActivity.start(mContext, token, true)
                    Mode.UPDATE_PASSWORD -> UpdatePasswordActivity.start(mContext, token)
                }
            }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_get_code -> getCode()
            R.id.btn_next -> {
                if (et_code.text.isNullOrEmpty()) {
                    ToastUtils.showToast("请输入验证码")
                } else {
                    checkCode()
                }
            }
        }
    }

    companion object {

        /**
         * Countdown length in seconds, also the number of ticks emitted by startCountdown.
         */
        const val GET_CODE_INTERVAL = 60L

        /**
         * Stores mode.code under "modeCode", the key and value that onViewReady reads.
         */
        fun start(context: Context, mode: Mode) {
            context.startActivity(
                Intent(context, VerifyPhoneActivity::class.java)
                    .putExtra("modeCode", mode.code)
            )
        }
    }
}
