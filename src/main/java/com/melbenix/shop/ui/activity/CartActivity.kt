package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import app.toast.ActivityStack
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.login.LoginActivity

class CartActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            // Finishes any open CartActivity first, then hands the cart intent to
            // LoginActivity.checkLoginJump, which asks for a login first only when logged out.
            ActivityStack.finishActivity(CartActivity::class.java)
            LoginActivity.checkLoginJump(context, Intent(context, CartActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_cart
}
