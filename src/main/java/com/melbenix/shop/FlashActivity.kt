/*
 * Decides the first screen of a launch: while SpHelper still flags the privacy notice, it shows an
 * overlay whose body links the two policy titles to web pages and waits for reject or agree;
 * otherwise it moves on at once. Reject exits the whole app through ActivityStack, while agree
 * clears the flag and takes the same route as the no-notice case, jumpAndFinish.
 */
package com.melbenix.shop

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.network.NetworkManager
import com.melbenix.shop.utils.SpHelper
import app.toast.ActivityStack
import app.toast.AppInfo
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.WebViewActivity

class FlashActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_flash

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, FlashActivity::class.java))
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // A null view matches neither branch, so nothing happens beyond the base handling.
        when (v?.id) {
            R.id.btn_reject -> ActivityStack.exitApp()
            R.id.btn_agree -> {
                // Clearing the flag before leaving means later launches skip the overlay and go
                // straight to jumpAndFinish.
                SpHelper.isNeedShowPrivacy = false
                jumpAndFinish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(Color.TRANSPARENT, false)
        setFullscreen()
        if (SpHelper.isNeedShowPrivacy) {
            findViewById<FrameLayout>(R.id.fl_privacy).visibility = View.VISIBLE
            val appName = getString(R.string.app_name)
            val content = "感谢您信任并使用${appName}App。\n\n在App使用期间，为给您提供优惠信息、收货地址快速选择等功能，我们会申请位置访问权限；同时在使用过程中我们还会申请相机设备的使用权限，通知权限等。\n我们非常重视您的隐私保护和个人信息保护。在您使用我们提供的服务之前，请务必认真阅读《隐私权政策》和《用户协议》全部条款，您同意并接受全部协议条款后方可使用全部服务"
            val mSpannable = SpannableStringBuilder(content)
            val privacyStr = "《隐私权政策》"
            val agreementStr = "《用户协议》"
            // Both titles must stay literal substrings of content, since indexOf would otherwise
            // return -1 and setSpan would get a negative range.
            val privacyStart = content.indexOf(privacyStr)
            val agreementStart = content.indexOf(agreementStr)
            mSpannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(mContext, NetworkManager.getPrivacyUrl())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    //设置文字颜色
                    ds.color = ContextCompat.getColor(mContext, R.color.accent_blue)
                    // Keeps the links coloured but drops the underline that ClickableSpan draws by
                    // default.
                    ds.isUnderlineText = false
                }
            }, privacyStart, privacyStart + privacyStr.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            mSpannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(mContext, NetworkManager.getUserProtocolUrl())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    //设置文字颜色
                    ds.color = ContextCompat.getColor(mContext, R.color.accent_blue)
                    ds.isUnderlineText = false
                }
            }, agreementStart, agreementStart + agreementStr.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            val tvBody: TextView = findViewById(R.id.tv_body)
            tvBody.text = mSpannable
            // Without LinkMovementMethod, taps on the text are not passed to the ClickableSpan
            // handlers.
            tvBody.movementMethod = LinkMovementMethod.getInstance()
            // Hides the background highlight that would otherwise flash over a link when it is
            // tapped.
            tvBody.highlightColor = Color.TRANSPARENT
            findViewById<Button>(R.id.btn_reject).setOnClickListener(this)
            findViewById<Button>(R.id.btn_agree).setOnClickListener(this)
        } else {
            jumpAndFinish()
        }
    }

    private fun jumpAndFinish() {
        // A stored code below the installed one, say 3 against 5, shows WelcomeActivity; an equal
        // or higher code goes to MainActivity.
        if (SpHelper.versionCode < AppInfo.versionCode) {
            WelcomeActivity.start(mContext)
        } else {
            MainActivity.launch(mContext)
        }
        // Finishing removes this screen, so pressing back on the next screen does not return here.
        finish()
    }
}
