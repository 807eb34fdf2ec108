/*
 * Recharges the account from a prepaid card in two steps. btn_done checks that the card number and
 * password are filled in and then shows a confirmation overlay. btn_recharge sends both values to
 * the server. On success, a dialog that cannot be cancelled shows the credited amount. Its button
 * sets RESULT_OK with the new balance and closes the screen. Whether the call succeeds or fails,
 * the end callback hides the overlay again. A separate icon switches the password between hidden
 * and plain text. Callers can start this screen for a result from an Activity or a Fragment, or
 * without one.
 */
package com.melbenix.shop.ui.activity.recharge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.network.NetworkManager
import app.prefs.subscribeDefWithResultCallbacks
import app.toast.KeyboardUtil.hideKeyboard
import app.toast.KeyboardUtil.showKeyboard
import app.toast.ToastUtils.showToast
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.view.RatioImageView

// 充值卡充值页
class PrepaidCardRechargeActivity : BaseActivity() {

    companion object {
        /**
         * The result returns to whichever Activity or Fragment is passed as owner; any other type
         * throws IllegalArgumentException.
         */
        fun startForResult(owner: Any, requestCode: Int) {
            // owner is typed Any so that both hosts are accepted. The when branches decide which
            // startActivityForResult gets called.
            when (owner) {
                is Activity -> {
                    owner.startActivityForResult(Intent(owner, PrepaidCardRechargeActivity::class.java), requestCode)
                }
                is Fragment -> {
                    // Going through the fragment's own startActivityForResult sends the result to
                    // that fragment and not to its host activity.
                    owner.startActivityForResult(Intent(owner.context, PrepaidCardRechargeActivity::class.java), requestCode)
                }
                else -> throw IllegalArgumentException("必须传入一个fragmeng或者activity")
            }
        }

        /**
         * There is no request code here, so the balance result set on success does not reach the
         * caller.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PrepaidCardRechargeActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_prepaid_card_recharge

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btn_done -> {
                // A blank card number stops the flow before the overlay appears, and focus moves
                // to the field that is missing.
                if (findViewById<EditText>(R.id.et_card_code).text.isNullOrEmpty()) {
                    showToast("请输入充值卡号")
                    showKeyboard(findViewById(R.id.et_card_code))
                    return
                }
                if (findViewById<EditText>(R.id.et_card_password).text.isNullOrEmpty()) {
                    showToast("请输入充值卡密码")
                    showKeyboard(findViewById(R.id.et_card_password))
                    return
                }
                // Nothing is sent yet. The overlay only asks the user to confirm the card number
                // currently typed.
                findViewById<TextView>(R.id.tv_tip).text = "确认使用卡号 ${findViewById<EditText>(R.id.et_card_code).text} 进行充值?"
                findViewById<FrameLayout>(R.id.fl_tip).visibility = View.VISIBLE
                hideKeyboard(this)
            }
            R.id.btn_recharge -> {
                // Both fields are read again at the moment of confirmation. The end callback hides
                // the overlay whatever the outcome.
                NetworkManager.accountApi()
                    .prepaidCardRecharge(findViewById<EditText>(R.id.et_card_code).text.toString(), findViewById<EditText>(R.id.et_card_password).text.toString())
                    .compose(getObservableTransformer())
                    .subscribeDefWithResultCallbacks(mContext, success = { it, _ ->
                        AlertDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage("已为您充值 ${it?.cardPrice} 元")
                            .setCancelable(false)
                            .setPositiveButton("确定", { _, _ ->
                                setResult(Activity.RESULT_OK, Intent().apply {
                                    // balance is read through a nullable result, so the caller may
                                    // receive a null extra.
                                    putExtra("balance", it?.balance)
                                })
                                // The dialog cannot be cancelled, so this button is the only way
                                // it leads to finishing the screen.
                                finish()
                            }).show()
                    }, end = {
                        findViewById<FrameLayout>(R.id.fl_tip).visibility = View.GONE
                    })
            }
            R.id.btn_cancel -> {
                // Cancelling only hides the overlay. The typed card number and password stay in
                // their fields.
                findViewById<FrameLayout>(R.id.fl_tip).visibility = View.GONE
            }
            R.id.iv_toggle_password -> {
                val iv_toggle_password =  findViewById<RatioImageView>(R.id.iv_toggle_password)
                val et_card_password = findViewById<EditText>(R.id.et_card_password)
                // The icon's selected state records the current mode. Selected means the password
                // is shown as plain text, and pressing it again masks the password.
                if (iv_toggle_password.isSelected) {
                    iv_toggle_password.isSelected = false
                    et_card_password.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    iv_toggle_password.isSelected = true
                    et_card_password.transformationMethod = null
                }
                // Puts the cursor at the end of the password after switching modes. For an
                // 8-character password that is position 8.
                et_card_password.setSelection(et_card_password.text.length)
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        findViewById<Button>(R.id.btn_done).setOnClickListener(this)
        findViewById<Button>(R.id.btn_recharge).setOnClickListener(this)
        findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<RatioImageView>(R.id.iv_toggle_password).setOnClickListener(this)
        // Opens the keyboard on the card number field, because that field is checked first.
        showKeyboard(findViewById(R.id.et_card_code))
    }
}
