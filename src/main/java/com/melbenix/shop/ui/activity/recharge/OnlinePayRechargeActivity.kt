/*
 * Lets the user choose a recharge amount, either by tapping one of four preset tiles or by typing
 * it, and then submits that amount and opens payment selection with the order id that comes back.
 * A preset tap writes its amount into the input field and highlights only that tile, while any
 * typing by the user clears every highlight. The flag handleEtChanger separates the two cases: it
 * is switched off while a preset is written, so the text watcher can tell that write apart from
 * real typing. onViewReady registers the listeners, and onClick handles every tap.
 */
package com.melbenix.shop.ui.activity.recharge

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.network.NetworkManager
import app.prefs.subscribeDef
import app.toast.KeyboardUtil.hideKeyboard
import app.toast.KeyboardUtil.showKeyboard
import app.toast.ToastUtils.showToast
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity

// 在线充值页
class OnlinePayRechargeActivity() : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, OnlinePayRechargeActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_online_pay_recharge

    /**
     * Position i of this array pairs with presetMoney[i]. For example, tv_100 sits at index 2 and
     * therefore writes "100".
     */
    private val tvs by lazy {
        arrayOf(
            findViewById<TextView>(R.id.tv_10),
            findViewById<TextView>(R.id.tv_50),
            findViewById<TextView>(R.id.tv_100),
            findViewById<TextView>(R.id.tv_500)
        )
    }
    // 预设金额选项
    private val presetMoney by lazy { arrayOf("10", "50", "100", "500") }
    // 设置金额时是否动态监听editext改变
    private var handleEtChanger = true

    private fun setPresetMoney(view: View) {
        // The flag goes off before setText. The write below still fires afterTextChanged, and
        // without the flag that call would clear the highlight set here.
        handleEtChanger = false
        // Views are compared by reference, so only the tile that was tapped ends up selected and
        // the other three are cleared.
        tvs.forEachIndexed { index, tv ->
            if (tv == view) {
                tv.isSelected = true
                findViewById<EditText>(R.id.et_money).apply {
                    setText(presetMoney[index])
                    // Puts the cursor after the new value. For "500" the cursor goes to position
                    // 3.
                    setSelection(text.length)
                }
                // 当给输入框赋值后隐藏键盘
                hideKeyboard(this)
            } else {
                tv.isSelected = false
            }
        }
        // Turns the flag back on so that the user's later edits clear the tile highlight again.
        handleEtChanger = true
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_10, R.id.tv_50, R.id.tv_100, R.id.tv_500 -> {
                setPresetMoney(v)
            }
            R.id.btn_done -> {
                // Only an empty field is rejected here. Any other text is sent to the server
                // unchanged, as a string.
                if (findViewById<EditText>(R.id.et_money).text.isEmpty()) {
                    showToast("请输入充值金额")
                    showKeyboard(findViewById(R.id.et_money))
                    return
                }
                NetworkManager.accountApi()
                    .onlineRecharge(findViewById<EditText>(R.id.et_money).text.toString())
                    .compose(getObservableTransformer())
                    .subscribeDef(mContext) {
                        // orderId is read through a nullable result, so SelectPayActivity may
                        // receive null.
                        SelectPayActivity.start(mContext, orderId = it?.orderId)
                    }
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        findViewById<EditText>(R.id.et_money).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs for every text change. The flag is false only during setPresetMoney's own
                // write, and then the highlight stays.
                if (handleEtChanger) {
                    tvs.forEach { it.isSelected = false }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The tiles and btn_done share this activity as their listener, so every tap goes through
        // onClick.
        tvs.forEach { it.setOnClickListener(this) }
        findViewById<Button>(R.id.btn_done).setOnClickListener(this)
    }
}
