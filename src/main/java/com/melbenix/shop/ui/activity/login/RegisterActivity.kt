/*
 * Runs a two-step phone registration screen. The first step sends and verifies an SMS code, and
 * the second step collects a user name and a twice-entered password and registers with the token
 * returned by verification. The current step is known only from which of ll_sms_code and
 * ll_password is visible. The done button, the top-bar back button and the system back button all
 * branch on that visibility. The file also builds a consent line with two tappable links that open
 * web pages, and runs a countdown that locks the get-code button.
 */
package com.melbenix.shop.ui.activity.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumSMSCode
import com.melbenix.shop.ui.activity.WebViewActivity
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.AppInfo
import app.toast.KeyboardUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_register.*
import java.util.concurrent.TimeUnit

class RegisterActivity : BaseActivity() {
    companion object {
        /**
         * Length of the countdown in seconds, and also the number of ticks emitted, so the button
         * reads 60秒 down to 1秒.
         */
        const val GET_CODE_INTERVAL: Long = 60

        fun start(context: Context) {
            val starter = Intent(context, RegisterActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // 设置隐私权政策
        val message = "我已阅读并同意" + "《隐私权政策》" + '和' + "《用户协议》"

        val spannableString = SpannableStringBuilder(message)
        // Each marked title occurs once in message, so indexOf finds it, and start plus length
        // marks the exclusive end of its span.
        val start1 = message.indexOf("《隐私权政策》")
        val start2 = message.indexOf("《用户协议》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(mContext, NetworkManager.getPrivacyUrl())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Overrides the default link look, so the link text has no underline and uses the
                // primary color.
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(mContext,
                        R.color.colorPrimary)
            }
        }, start1, start1 + "《隐私权政策》".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(mContext, NetworkManager.getUserProtocolUrl())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(mContext,
                        R.color.colorPrimary)
            }
        }, start2, start2 + "《用户协议》".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        tv_protocol.text = spannableString
        // Without LinkMovementMethod the ClickableSpans never receive taps, and the transparent
        // highlight hides the press background.
        tv_protocol.movementMethod = LinkMovementMethod.getInstance()
        tv_protocol.highlightColor = Color.TRANSPARENT

        tv_get_code.setOnClickListener(this)
        iv_toggle_password.setOnClickListener(this)
        iv_toggle_password_again.setOnClickListener(this)
        btn_done.setOnClickListener(this)
        KeyboardUtil.showKeyboard(et_phone)
    }

    override fun getLayoutId() = R.layout.activity_register

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_get_code -> getCode()
            // On the code step the button verifies the code; once the password step is showing it
            // submits the registration.
            R.id.btn_done -> if(ll_sms_code.visibility == View.VISIBLE) validateSmsCode() else doRegister()
            R.id.iv_toggle_password -> {
                // isSelected records whether the password is currently shown; a null
                // transformation method displays plain text.
                if(iv_toggle_password.isSelected) {
                    iv_toggle_password.isSelected = false
                    et_password.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                } else {
                    iv_toggle_password.isSelected = true
                    et_password.transformationMethod = null
                }
                // Moves the cursor back to the end after the transformation method is swapped.
                et_password.setSelection(et_password.text.length)
            }
            R.id.iv_toggle_password_again -> {
                if(iv_toggle_password_again.isSelected) {
                    iv_toggle_password_again.isSelected = false
                    et_password_again.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                } else {
                    iv_toggle_password_again.isSelected = true
                    et_password_again.transformationMethod = null
                }
                et_password_again.setSelection(et_password_again.text.length)
            }
        }
    }

    /** 获取验证码 */
    private fun getCode() {
        // The phone number is sent without any local check. On success it starts the countdown and
        // shows the server message, and in debug builds it fills in the returned code.
        NetworkManager.mineApi()
            .sendSmsCode(et_phone.text.toString(), EnumSMSCode.VS_REGISTER).compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { smsCode, response ->
            startCountdown()
            ToastUtils.showToast(response?.errorMessage)
            if (AppInfo.isDebug) et_code.setText(smsCode?.validationCode)
        }
    }

    /** 开启获取按钮的60秒倒计时 */
    private fun startCountdown() {
        tv_get_code.isEnabled = false
        tv_get_code.setTextColor(Color.parseColor("#888888"))
        // Emits 0 to 59, with the first value at once and then one per second, so 60 minus seconds
        // gives 60 down to 1. It completes after the last tick and re-enables the button.
        Flowable.intervalRange(0, GET_CODE_INTERVAL, 0, 1, TimeUnit.SECONDS)
            .compose(getFlowableTransformer())
            .doOnNext { seconds ->
                tv_get_code.text = String.format("%d秒", GET_CODE_INTERVAL - seconds)
            }
            .doOnComplete {
                LogUtils.e("doOnComplete")
                tv_get_code.text = "获取验证码"
                tv_get_code.setTextColor(Color.parseColor("#F18D00"))
                tv_get_code.isEnabled = true
            }
            .subscribe() // must be called, otherwise not work
    }

    /** 验证短信验证码 */
    private fun validateSmsCode() {
        // The code and the consent checkbox are checked locally before any request is made.
        if (et_code.text.isNullOrEmpty()) {
            ToastUtils.showToast("请输入验证码")
            return
        }
        if (!cb_protocol.isChecked) {
            ToastUtils.showToast("请阅读并同意《用户协议》和《隐私协议》")
            KeyboardUtil.showKeyboard(et_user_name)
            return
        }
        NetworkManager.mineApi()
            .verifySmsCode(et_phone.text.toString(),et_code.text.toString() , EnumSMSCode.VS_REGISTER)
            .compose(getObservableTransformer())
            .subscribeDef(mContext) { response ->
            validationToken = response?.validationToken
            // The token from verification is stored before the layouts are swapped, because
            // doRegister sends it.
            ll_sms_code.visibility = View.GONE
            ll_password.visibility = View.VISIBLE
            btn_done.text = "完成"
            KeyboardUtil.showKeyboard(et_user_name)
        }
    }

    /**
     * Holds the token from a successful verifySmsCode; it stays empty until then and can become
     * null if the response is null.
     */
    private var validationToken: String? = ""

    private fun doRegister() {
        if (!cb_protocol.isChecked) {
            ToastUtils.showToast("请阅读并同意《用户协议》和《隐私协议》")
            KeyboardUtil.showKeyboard(et_user_name)
            return
        }
        // Only equality is checked, so two empty passwords pass this test.
        if (et_password.text.toString() != et_password_again.text.toString()) {
            ToastUtils.showToast("两次输入的密码不一致")
            return
        }
        NetworkManager.mineApi()
            .register(et_user_name.text.toString(), et_password.text.toString(), validationToken)
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { _, response ->
            ToastUtils.showToast(response?.errorMessage)
            // The screen closes only from the success callback.
            finish()
        }
    }

    override fun doOnBackClicked(bar: TopBar): Boolean {
        // On the password step, back returns to the code step and the event is consumed instead of
        // leaving the screen.
        if (ll_sms_code.visibility == View.GONE) {
            backToInputCode()
            return true
        }
        return super.doOnBackClicked(bar)
    }

    override fun onBackPressed() {
        if (ll_sms_code.visibility == View.GONE) {
            backToInputCode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Restores the code step; validationToken and the password fields keep their values.
     */
    private fun backToInputCode() {
        ll_sms_code.visibility = View.VISIBLE
        ll_password.visibility = View.GONE
        btn_done.text = "下一步"
        KeyboardUtil.showKeyboard(et_code)
    }
}
