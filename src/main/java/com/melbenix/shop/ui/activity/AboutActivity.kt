/*
 * Shows an about screen with the app version and a list of link rows built in code. start opens
 * the screen from any Context. onViewReady first sets the version label. It then attaches the
 * field adapter to the RecyclerView and fills it with four title and URL pairs.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.toast.AppInfo
import com.melbenix.shop.R
import com.melbenix.shop.adapter.AboutItemAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.AboutItemBean

class AboutActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }

    private val adapter = AboutItemAdapter()

    override fun getLayoutId(): Int = R.layout.activity_about

    override fun onViewReady() {
        super.onViewReady()
        // Puts a "v" in front of the version name from AppInfo.
        findViewById<TextView>(R.id.tv_version).text =
            String.format(
                "v%s",
                AppInfo.versionName
            )
        findViewById<RecyclerView>(R.id.rv).run {
            layoutManager = LinearLayoutManager(mContext)
            // The qualifier is needed: inside run, a bare adapter means the RecyclerView's own
            // property, so it would assign that property to itself.
            adapter = this@AboutActivity.adapter
        }
        // setNewData swaps in the fixed list each time the view is ready. The rating row points a
        // market: URI at this app's application id, and the other URLs come from NetworkManager.
        adapter.setNewData(
            listOf(
                AboutItemBean(
                    "公司简介",
                    NetworkManager.getIntroductionUrl()
                ),
                AboutItemBean(
                    "给${getString(R.string.app_name)}评分",
                    "market://details?id=${AppInfo.applicationId}"
                ),
                AboutItemBean(
                    "隐私政策",
                    NetworkManager.getPrivacyUrl()
                ),
                AboutItemBean(
                    "用户协议",
                    NetworkManager.getUserProtocolUrl()
                )
            )
        )
    }
}
