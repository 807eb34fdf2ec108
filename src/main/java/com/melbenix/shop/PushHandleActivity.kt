/*
 * Runs between a push tap and the screen the push leads to. It passes the custom payload to
 * JumpProtocolHelper and makes sure the user ends up with a MainActivity. If the jump fails and no
 * MainActivity exists, it opens FlashActivity instead.
 */
package com.melbenix.shop

import android.content.Context
import android.content.Intent
import app.toast.ActivityStack
import app.prefs.JumpProtocolHelper
import com.melbenix.shop.base.BaseActivity

class PushHandleActivity : BaseActivity() {

    companion object {
        /**
         * NEW_TASK is needed because the push handler's context may not be an activity.
         */
        fun start(context: Context, custom: String?) {
            context.startActivity(
                Intent(context, PushHandleActivity::class.java)
                    .putExtra("custom", custom)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    var noMainActivity = true


    override fun isSpecialOrientation() = true

    override fun onRestart() {
        super.onRestart()
        // This stays true only when the jump worked and no MainActivity existed. Coming back to
        // this screen then opens MainActivity once, so the user is not left without it.
        if (noMainActivity) {
            noMainActivity = false
            MainActivity.launch(mContext)
            finish()
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        setFullscreen(false, false)
        noMainActivity = ActivityStack.getStack().none {
            it.javaClass == MainActivity::class.java
        }
        // When the jump fails, this branch turns noMainActivity false, so the check below also
        // ends this screen.
        if (!JumpProtocolHelper.jump(mContext, mBundle?.getString("custom")) && noMainActivity) {
            noMainActivity = false
            FlashActivity.launch(mContext)
            finish()
        }
        if (!noMainActivity) {
            finish()
        }
    }

}
