/*
 * Lets the user type a new password twice and send it, together with a code from the launching
 * intent, then steers the user back to login. start puts the code and a forget flag into the
 * intent. onViewReady reads them back from mBundle, picks the title and wires the clicks. onClick
 * either toggles the visibility of one field or calls updatePassword. updatePassword compares both
 * fields before any network call, and in the request's result callback shows a dialog whose
 * buttons close a fixed set of activities through ActivityStack and finish this screen.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.Base
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import kotlinx.android.synthetic.main.activity_update_password.*
import app.toast.ActivityStack
import app.toast.KeyboardUtil
import app.toast.ToastUtils
import app.network.NetworkManager
import app.prefs.subscribeDefWithResult
import app.prefs.subscribeNoToast

class UpdatePasswordActivity : BaseActivity() {
    /**
     * Stays null when the bundle has no "code" entry, and is passed to resetPassword unchanged.
     */
    private var code: String? = null
    private var forget: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_update_password
    }

    override fun getTopBarId(): Int = R.id.topbar

    override fun onViewReady() {
        super.onViewReady()

        code = mBundle?.getString("code")
        // The field's initial false is the default both when the key is missing and when mBundle
        // is null, so a screen opened without start gets the non-forget title.
        forget = mBundle?.getBoolean("forget", forget) ?: forget

        if (forget) {
            topbar.setTitle("重置密码")
        } else {
            topbar.setTitle("设置新密码")
        }

        btn_done.setOnClickListener(this)
        iv_toggle_password.setOnClickListener(this)
        iv_toggle_password_again.setOnClickListener(this)

        KeyboardUtil.showKeyboard(et_password)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btn_done -> updatePassword()
            R.id.iv_toggle_password -> {
                // The icon's isSelected flag holds the visibility state: selected means the text
                // is shown plainly (no transformation), unselected means it is masked.
                if (iv_toggle_password.isSelected) {
                    iv_toggle_password.isSelected = false
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    iv_toggle_password.isSelected = true
                    et_password.transformationMethod = null
                }
                // Puts the caret at the end of the text after the display mode changes, so typing
                // continues from the end.
                et_password.setSelection(et_password.text.length)
            }
            R.id.iv_toggle_password_again -> {
                if (iv_toggle_password_again.isSelected) {
                    iv_toggle_password_again.isSelected = false
                    et_password_again.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    iv_toggle_password_again.isSelected = true
                    et_password_again.transformationMethod = null
                }
                et_password_again.setSelection(et_password_again.text.length)
            }
        }
    }

    private fun updatePassword(){
        // Only equality is checked, so two empty fields count as matching and go on to the
        // request.
        if (et_password.text.toString() != et_password_again.text.toString()) {
            ToastUtils.showToast("两次输入的密码不一致")
            return
        }

        NetworkManager.mineApi()
                .resetPassword(et_password.text.toString(), code)
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext) { _: Base?, _ ->
                    MelbenixApplication.onLogout()
                    NetworkManager.mineApi().getUserInfo()
                            .compose(getObservableTransformer())
                            .subscribeNoToast { }
                    // setCancelable(false) below means back or an outside tap cannot dismiss the
                    // dialog; one of the two buttons must be pressed.
                    AlertDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage("修改成功，请使用新密码登录")
                            .setPositiveButton("去登录", { _, _ ->
                                ActivityStack.finishActivity(VerifyPhoneActivity::class.java)
                                // Both buttons close the same four activity classes; the negative
                                // button then only finishes this screen.
                                ActivityStack.finishActivity(SettingActivity::class.java)
                                ActivityStack.finishActivity(AccountSafeActivity::class.java)
                                ActivityStack.finishActivity(LoginActivity::class.java)
                                // The existing LoginActivity is closed just above, so the login
                                // screen shown is the one started here.
                                LoginActivity.start(mContext)
                                finish()
                            })
                            .setNegativeButton("取消", { _, _ ->
                                ActivityStack.finishActivity(VerifyPhoneActivity::class.java)
                                ActivityStack.finishActivity(SettingActivity::class.java)
                                ActivityStack.finishActivity(AccountSafeActivity::class.java)
                                ActivityStack.finishActivity(LoginActivity::class.java)
                                finish()
                            })
                            .setCancelable(false)
                            .show()
                }
    }

    companion object {
        /**
         * forget defaults to false, and code is non-null here even though onViewReady reads it as
         * nullable.
         */
        fun start(context: Context, code: String, forget: Boolean = false) {
            context.startActivity(Intent(context, UpdatePasswordActivity::class.java)
                    .putExtra("code", code)
                    .putExtra("forget", forget))
        }
    }
}
