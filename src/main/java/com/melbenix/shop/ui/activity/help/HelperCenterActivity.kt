/*
 * Loads help questions from the help-center API, groups them by group name and shows the groups in
 * a two-column grid whose entries are all expanded. onViewReady sets up the list and starts the
 * request, and the response callback builds the groups and hands them to the adapter. The activity
 * registers itself as the phone row's click listener, so taps reach onClick, which opens the
 * dialer. The top bar's right text action opens the feedback screen.
 */
package com.melbenix.shop.ui.activity.help

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.adapter.HelpCenterAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.HelpCenterQuestionGroup
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_help_center.*
import java.util.HashMap

class HelperCenterActivity : BaseActivity() {

    private val adapter = HelpCenterAdapter()

    override fun getLayoutId(): Int = R.layout.activity_help_center

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = GridLayoutManager(mContext, 2)
        rv.animation = null
        rv.itemAnimator=null
        rv.layoutAnimation = null
        rv.adapter = adapter
        NetworkManager.helpCenterApi().listHelpQuestions().compose(getObservableTransformer()).subscribeDef(mContext) { list ->
            // Group the questions by their group name
            val groups = HashMap<String?, HelpCenterQuestionGroup>()
            // If the list is null, no groups are built and the adapter receives an empty list.
            list?.forEach {
                val group = groups[it.groupName]
                if (group == null) {
                    groups[it.groupName] = HelpCenterQuestionGroup(it.groupName, mutableListOf(it))
                } else {
                    group.list?.add(it)
                }
            }
            val ret = mutableListOf<Any>()
            groups.forEach {
                ret.add(it.value)
            }
            adapter.setNewData(ret)
            // This runs after setNewData so that expansion applies to the groups just set.
            adapter.expandAll()
        }
        // Without this registration, taps on the phone row would never reach onClick below.
        ll_phone.setOnClickListener(this)
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            TopBar.Action.ACTION_RIGHT_TEXT -> {
                FeedbackActivity.start(mContext)
            }
            else -> {
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.ll_phone -> {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                val phoneLauncher = Intent(Intent.ACTION_DIAL, Uri.parse("tel:40000-12345"))
                startActivity(phoneLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> {
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, HelperCenterActivity::class.java))
        }
    }
}
