/*
 * Runs the login screen, where a user signs in by user name and password, by phone and SMS code,
 * or through WeChat, Weibo or QQ via the UMeng share SDK. Each path goes to the mine API and ends
 * in onLoginSuccess, which records the user and calls onLoggedIn. A phone bind finished in
 * ChangePhoneActivity reaches onLoggedIn through onActivityResult instead. onLoggedIn runs the
 * actions queued in the static onLoginAction list, opens the optional nextIntent and finishes. The
 * companion's checkLoginAction and checkLoginJump let other screens run or open something at once
 * when logged in, or after a login otherwise.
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
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import android.app.Activity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumExternalPlatform
import com.melbenix.shop.bean.EnumSMSCode
import com.melbenix.shop.bean.LoginUserBean
import com.melbenix.shop.ui.activity.ChangePhoneActivity
import com.melbenix.shop.ui.activity.VerifyPhoneActivity
import com.melbenix.shop.ui.activity.WebViewActivity
import com.melbenix.shop.view.DrawableTextView
import com.melbenix.shop.view.TopBar
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import app.network.NetworkManager
import com.melbenix.shop.utils.SpHelper
import app.prefs.subscribeDefWithResult
import app.prefs.subscribeDef
import app.prefs.subscribeViewLoadingWithCallbacks
import app.toast.AppInfo
import app.toast.KeyboardUtil
import app.toast.LogUtils
import app.toast.ScreenUtil
import app.toast.ToastUtils
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class LoginActivity : BaseActivity(), UMAuthListener {

    /**
     * Built on first use, which is the first third-party login tap, with the UMeng config set to
     * require authorization when fetching platform user info.
     */
    private val umShareAPI: UMShareAPI by lazy {
        UMShareAPI.get(mContext).also {
            it.setShareConfig(UMShareConfig().also { cfg ->
                cfg.isNeedAuthOnGetUserInfo(true)
            })
        }
    }

    /**
     * Read once from mBundle under the same "nextIntent" key that start() puts as an extra; null
     * when the caller passed no follow-up screen.
     */
    private val nextIntent: Intent? by lazy {
        mBundle?.getParcelable("nextIntent")
    }

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun getTopBarId(): Int = R.id.topbar

    override fun onViewReady() {
        super.onViewReady()
        //设置状态栏颜色
        setStatusBarColor(Color.TRANSPARENT, true)
        // With a transparent, fullscreen status bar the layout sits under it, so the top bar's top
        // padding is replaced by the status bar height to keep its content below it.
        setFullscreen()
        findViewById<TopBar>(R.id.topbar).also {
            it.setPadding(
                it.paddingLeft,
                ScreenUtil.getStatusBarHeight(mContext),
                it.paddingRight,
                it.paddingBottom
            )
        }

        // 设置历史账户
        findViewById<EditText>(R.id.et_phone).setText(SpHelper.phone)

        // 隐私权政策 用户协议
        val rawString = "我已阅读并同意《隐私权政策》和《用户协议》"
        // The link ranges come from indexOf plus each bracketed title's length: "我已阅读并同意" is 7
        // characters, so the privacy title spans 7 to 14, "和" sits at 14, and the agreement title
        // spans 15 to 21, the end of the string.
        val builder = SpannableStringBuilder(rawString)
        val index1 = rawString.indexOf("《隐私权政策》")
        val index2 = rawString.indexOf("《用户协议》")
        // Opens the privacy policy page in WebViewActivity and draws the link in the primary color
        // without an underline.
        val clickSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(mContext, NetworkManager.getPrivacyUrl())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(mContext, R.color.colorPrimary)
            }
        }
        // Same as the first span but opens the user agreement page.
        val clickSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(mContext, NetworkManager.getUserProtocolUrl())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(mContext, R.color.colorPrimary)
            }
        }
        // The 7 and 6 must match the lengths of the bracketed titles searched above, or the
        // clickable area will cover the wrong characters.
        builder.setSpan(clickSpan1, index1, index1 + 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        builder.setSpan(clickSpan2, index2, index2 + 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        findViewById<TextView>(R.id.tv_protocol).also {
            it.text = builder
            // LinkMovementMethod is what makes the ClickableSpans respond to taps; the transparent
            // highlight hides the tap background.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.highlightColor = Color.TRANSPARENT
        }

        // All these views share the single onClick below, which switches on the view id.
        findViewById<Button>(R.id.btn_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_by_password).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_by_code).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forget_password).setOnClickListener(this)
        findViewById<DrawableTextView>(R.id.tv_by_wechat).setOnClickListener(this)
        findViewById<DrawableTextView>(R.id.tv_by_weibo).setOnClickListener(this)
        findViewById<DrawableTextView>(R.id.tv_by_qq).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_toggle_password).setOnClickListener(this)
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        // The right-hand text on the top bar leads to registration.
        if (action == TopBar.Action.ACTION_RIGHT_TEXT)
            RegisterActivity.start(mContext)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            // The three social buttons only start the platform request; the result comes back
            // through the UMAuthListener callbacks of this activity.
            R.id.tv_by_wechat -> umShareAPI.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, this)
            R.id.tv_by_weibo -> umShareAPI.getPlatformInfo(this, SHARE_MEDIA.SINA, this)
            R.id.tv_by_qq -> umShareAPI.getPlatformInfo(this, SHARE_MEDIA.QQ, this)
            // The password and code forms are switched by Group visibility, and doLogin reads that
            // visibility to pick which login to send.
            R.id.tv_by_password -> {
                findViewById<Group>(R.id.group_password).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_code).visibility = View.GONE
            }
            R.id.tv_by_code -> {
                findViewById<Group>(R.id.group_password).visibility = View.GONE
                findViewById<Group>(R.id.group_code).visibility = View.VISIBLE
            }
            R.id.tv_forget_password -> VerifyPhoneActivity.start(mContext, VerifyPhoneActivity.Mode.FORGET_PASSWORD)
            R.id.tv_get_code -> getCode()
            R.id.btn_login -> doLogin()
            // isSelected holds whether the password is shown: selected means plain text (no
            // transformation), unselected means masked.
            R.id.iv_toggle_password -> {
                if (findViewById<ImageView>(R.id.iv_toggle_password).isSelected) {
                    findViewById<ImageView>(R.id.iv_toggle_password).isSelected = false
                    findViewById<EditText>(R.id.et_password)
                        .transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    findViewById<ImageView>(R.id.iv_toggle_password).isSelected = true
                    findViewById<EditText>(R.id.et_password)
                        .transformationMethod = null
                }
                // Puts the cursor back at the end of the text after the transformation change.
                findViewById<EditText>(R.id.et_password)
                    .setSelection(findViewById<EditText>(R.id.et_password).text.length)
            }
        }
    }


    /**
     * Needs a non-empty "uid" from the platform map; "name" and "iconurl" are only passed on to
     * the phone-binding screen. Each early return hides the loading layout that onStart showed.
     */
    override fun onComplete(platform: SHARE_MEDIA, action: Int, map: MutableMap<String, String>?) {
        val uid = map?.get("uid")
        val username = map?.get("name")
        val avatar = map?.get("iconurl")
        if (uid.isNullOrEmpty()) {
            ToastUtils.showToast("无法获取用户信息")
            findViewById<LinearLayout>(R.id.layout_loading).visibility = View.GONE
            return
        }
        val loginType = when (platform) {
            SHARE_MEDIA.WEIXIN -> EnumExternalPlatform.EP_WECHAT
            SHARE_MEDIA.SINA -> EnumExternalPlatform.EP_WEIBO
            SHARE_MEDIA.QQ -> EnumExternalPlatform.EP_QQ
            else -> {
                ToastUtils.showToast("暂不支持此方式登录")
                findViewById<LinearLayout>(R.id.layout_loading).visibility = View.GONE
                return
            }
        }
        // On failure code 63 the user is sent to ChangePhoneActivity with the platform identity
        // and the fail handler returns true; any other code returns false.
        NetworkManager.mineApi().loginByPlatform(uid, loginType)
            .compose(getObservableTransformer())
            .subscribeViewLoadingWithCallbacks(
                findViewById<LinearLayout>(R.id.layout_loading),
                success = {
                    onLoginSuccess(it)
                },
                fail = {
                    if (it.code == 63) {
                        ChangePhoneActivity.start(mContext, null, loginType, uid, username, avatar)
                        true
                    } else {
                        false
                    }
                }
            )
    }

    /**
     * onCancel, onError and onStart only toggle the loading overlay; an error or cancel shows no
     * message.
     */
    override fun onCancel(platform: SHARE_MEDIA, action: Int) {
        findViewById<LinearLayout>(R.id.layout_loading).visibility = View.GONE
    }

    override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable?) {
        findViewById<LinearLayout>(R.id.layout_loading).visibility = View.GONE
    }

    override fun onStart(platform: SHARE_MEDIA) {
        findViewById<LinearLayout>(R.id.layout_loading).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A third-party login bound to a phone number is logged in
        if (requestCode == ChangePhoneActivity.REQUEST_BIND && resultCode == Activity.RESULT_OK) onLoggedIn()
    }

    override fun autoStatusBarColor(): Boolean {
        return false
    }

    /**
     * onLoginAction is static, so without this clear an action queued for an abandoned login would
     * run after some later login.
     */
    override fun onDestroy() {
        // Closed without a login: the queued actions are dropped, not run on a later login
        if (isFinishing && !MelbenixApplication.isLogin()) onLoginAction.clear()
        super.onDestroy()
    }

    /**
     * Checks in a fixed order: protocol checkbox first, then the fields of whichever form is
     * visible, top to bottom. The first failing check shows a toast, hides the keyboard and
     * returns without a request.
     */
    private fun doLogin() {
        //检查协议是否打勾
        if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
            ToastUtils.showToast("请阅读并同意《用户协议》和《隐私协议》")
            KeyboardUtil.hideKeyboard(findViewById<EditText>(R.id.et_user_name))
            return
        }
        if (findViewById<Group>(R.id.group_password).visibility == View.VISIBLE) {
            when {
                findViewById<EditText>(R.id.et_user_name).text.isNullOrEmpty() -> {
                    ToastUtils.showToast("请输入用户名")
                    KeyboardUtil.hideKeyboard(findViewById<EditText>(R.id.et_user_name))
                    return
                }
                findViewById<EditText>(R.id.et_password).text.isNullOrEmpty() -> {
                    ToastUtils.showToast("请输入密码")
                    KeyboardUtil.hideKeyboard(findViewById<EditText>(R.id.et_password))
                    return
                }
                else -> {
                    // The password request is only sent once both fields are non-empty; the text
                    // is sent untrimmed.
                    NetworkManager.mineApi().loginByPassword(
                        findViewById<EditText>(R.id.et_user_name).text.toString(),
                        findViewById<EditText>(R.id.et_password).text.toString()
                    )
                        .compose(getObservableTransformer())
                        .subscribeDef(mContext) {
                            onLoginSuccess(it)
                        }
                }
            }
        } else {
            when {
                findViewById<EditText>(R.id.et_phone).text.isNullOrEmpty() -> {
                    ToastUtils.showToast("请输入手机号")
                    KeyboardUtil.hideKeyboard(findViewById<EditText>(R.id.et_phone))
                    return
                }
                findViewById<EditText>(R.id.et_code).text.isNullOrEmpty() -> {
                    ToastUtils.showToast("请输入验证码")
                    KeyboardUtil.hideKeyboard(findViewById<EditText>(R.id.et_code))
                    return
                }
                else -> {
                    // The SMS code request follows the same rule with the phone and code fields.
                    NetworkManager.mineApi().loginByCode(
                        findViewById<EditText>(R.id.et_phone).text.toString(),
                        findViewById<EditText>(R.id.et_code).text.toString()
                    )
                        .compose(getObservableTransformer())
                        .subscribeDef(mContext) {
                            onLoginSuccess(it)
                        }
                }
            }
        }
    }

    /**
     * Sends whatever is in the phone field for a login-type SMS code. The countdown and the server
     * message are shown only on success, and in debug builds the returned code is filled into the
     * code field.
     */
    private fun getCode() {
        NetworkManager.mineApi().sendSmsCode(
            findViewById<EditText>(R.id.et_phone).text.toString(), EnumSMSCode.VS_LOGIN
        )
            .compose(getObservableTransformer())
            .subscribeDefWithResult(mContext) { smsCode, response ->
                startCountdown()
                ToastUtils.showToast(response?.errorMessage)
                KeyboardUtil.hideKeyboard(findViewById<EditText>(R.id.et_code))
                if (AppInfo.isDebug) {
                    findViewById<EditText>(R.id.et_code).setText(smsCode?.validationCode)
                }
            }
    }

    /**
     * Stores the user with the application first, so isLogin() is true by the time queued actions
     * run.
     */
    private fun onLoginSuccess(userBean: LoginUserBean?) {
        MelbenixApplication.onLogin(userBean)
        onLoggedIn()
    }

    private fun onLoggedIn() {
        // Iterates over a copy, so removing each action as it runs cannot break the loop; an
        // action added while the loop runs is not run in this pass.
        for (action in ArrayList(onLoginAction)) {
            action.execute(this)
            onLoginAction.remove(action)
        }
        // The follow-up screen opens only after queued actions have run, and the activity finishes
        // in every case.
        if (nextIntent != null) startActivity(nextIntent!!)
        finish()
    }

    /**
     * Disables the code button and counts down: intervalRange emits 0 to 59 once a second from no
     * delay, so the label reads "60秒" at once and "1秒" after 59 seconds. Completion then restores
     * the label, color and enabled state.
     */
    private fun startCountdown() {
        findViewById<TextView>(R.id.tv_get_code).isEnabled = false
        findViewById<TextView>(R.id.tv_get_code).setTextColor(Color.parseColor("#888888"))
        Flowable.intervalRange(0, GET_CODE_INTERVAL, 0, 1, TimeUnit.SECONDS)
            .compose(getFlowableTransformer())
            .doOnNext {
                findViewById<TextView>(R.id.tv_get_code)
                    .text = String.format("%d秒",
                    GET_CODE_INTERVAL - it)
            }
            .doOnComplete {
                LogUtils.e("doOnComplete")
                findViewById<TextView>(R.id.tv_get_code).text = "获取验证码"
                findViewById<TextView>(R.id.tv_get_code)
                    .setTextColor(Color.parseColor("#F18D00"))
                findViewById<TextView>(R.id.tv_get_code).isEnabled = true
            }
            .subscribe()
    }

    /**
     * A deferred step run on the login activity once a login succeeds.
     */
    interface OnLoginSuccessAction {
        fun execute(activity: LoginActivity)
    }

    companion object {

        /**
         * Length of the SMS resend countdown, in seconds.
         */
        private const val GET_CODE_INTERVAL = 60L

        /**
         * Shared by every LoginActivity instance; filled by checkLoginAction and drained by
         * onLoggedIn or cleared in onDestroy.
         */
        private val onLoginAction = arrayListOf<OnLoginSuccessAction>()

        /**
         * Runs the action at once when logged in; otherwise queues it and opens the login screen,
         * and the action runs only if that login succeeds.
         */
        fun checkLoginAction(context: Context, action: () -> Unit) {
            if (MelbenixApplication.isLogin()) {
                action()
            } else {
                onLoginAction.add(object : OnLoginSuccessAction {
                    override fun execute(activity: LoginActivity) {
                        action()
                    }
                })
                start(context)
            }
        }

        /**
         * Opens the intent directly when logged in; otherwise passes it as nextIntent so it opens
         * after login.
         */
        fun checkLoginJump(context: Context, intent: Intent) {
            if (MelbenixApplication.isLogin()) {
                context.startActivity(intent)
            } else {
                start(context, intent)
            }
        }

        fun start(context: Context, nextIntent: Intent? = null) {
            context.startActivity(
                Intent(context, LoginActivity::class.java)
                    .putExtra("nextIntent", nextIntent)
            )
        }
    }
}
