/*
 * Lets a logged-in user enter a gift card code and redeem it. onViewReady focuses the code field
 * and opens the keyboard. Tapping the done button sends the field's text to the exchange API, and
 * on a result it opens order confirmation with the returned product info and the result's id as
 * the gift card id.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import app.prefs.subscribeDef
import app.network.NetworkManager
import app.toast.KeyboardUtil
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.GifCardExchangeApiResultBean
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import kotlinx.android.synthetic.main.activity_gift_card_redemption.*

class GiftCardRedemptionActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            LoginActivity.checkLoginJump(context, Intent(context, GiftCardRedemptionActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_gift_card_redemption

    override fun onViewReady() {
        super.onViewReady()
        // In touch mode, requestFocus only succeeds on a view that is focusable in touch mode, so
        // both flags are set before asking for focus and the keyboard.
        et_gift_code.isFocusable = true
        et_gift_code.isFocusableInTouchMode = true
        et_gift_code.requestFocus()
        KeyboardUtil.showKeyboard(et_gift_code)
        btn_done.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.btn_done -> {
                // The code is sent exactly as typed, with no trimming.
                NetworkManager.giftCardApi()
                    .exchangeGiftCard(et_gift_code.text.toString())
                    .compose(getObservableTransformer())
                    .subscribeDef(mContext) { bean: GifCardExchangeApiResultBean? ->
                        ConfirmOrderActivity.start(
                            mContext,
                            bean!!.productInfo,
                            giftCardId = bean.id
                        )
                    }
            }
        }
    }

}
