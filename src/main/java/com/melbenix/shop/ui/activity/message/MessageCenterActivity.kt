/*
 * Shows the signed-in user's message conversations in a vertical list. The user must be logged in
 * to open it. The list is fetched when the view is ready with a loading indicator, and fetched
 * again without one each time the activity resumes.
 */
package com.melbenix.shop.ui.activity.message

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.adapter.message.MessageCenterListAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import kotlinx.android.synthetic.main.activity_message_center.*

class MessageCenterActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            // The intent is handed to the login check rather than started directly, so the screen
            // opens only for a logged-in user.
            LoginActivity.checkLoginJump(context, Intent(context, MessageCenterActivity::class.java))
        }
    }

    private val adapter = MessageCenterListAdapter()

    private fun getData(needLoading: Boolean) {
        // Each successful response replaces the whole adapter list through setNewData; nothing is
        // appended.
        NetworkManager.messageCenterApi().listDialogues().compose(getObservableTransformer())
            .subscribeDef(mContext, needLoading, success = {
                adapter.setNewData(it)
            })
    }

    override fun onResume() {
        super.onResume()
        // Fetches quietly on every resume, with no loading indicator.
        getData(false)
    }

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        // The first fetch is the only one that shows the loading indicator.
        getData(true)
    }

    override fun getLayoutId(): Int = R.layout.activity_message_center
}
