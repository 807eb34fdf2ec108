package com.melbenix.shop.adapter

import android.content.Intent
import android.net.Uri
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.AboutItemBean
import com.melbenix.shop.ui.activity.WebViewActivity

class AboutItemAdapter : BaseRecyclerAdapter<AboutItemBean>(R.layout.item_about) {

    override fun convert(helper: BaseViewHolder, item: AboutItemBean) {
        helper.setText(R.id.tv_name, item.name)
            .itemView.setOnClickListener {
                val url = item.url
                // Any URL starting with "http", including https, opens in the in-app web view.
                // Other values go to the system, and an item without a URL opens nothing.
                if (url != null && url.startsWith("http"))
                    WebViewActivity.start(mContext, url)
                else if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If no installed app can handle the URI, it falls back to the in-app web view
                    // instead of failing.
                    if (mContext.packageManager.resolveActivity(intent, 0) != null) {
                        mContext.startActivity(Intent.createChooser(intent, item.name))
                    } else {
                        WebViewActivity.start(mContext, item.url)
                    }
                }
            }
    }
}
