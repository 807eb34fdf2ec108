/*
 * Hosts a two-page pager under two text tabs: a home fragment first and a my-group fragment
 * second. The starting page comes from the "position" extra that start puts into the intent. Tab
 * clicks switch pages without animation and mark only the clicked tab as selected.
 */
package com.melbenix.shop.ui.activity.group

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lihb.customviewpager.CustomViewPager
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.fragment.group.GroupShoppingHomeFragment
import com.melbenix.shop.ui.fragment.group.MyGroupFragment
import kotlinx.android.synthetic.main.activity_group_shopping.*

/**
 * 众乐拼页面
 */
class GroupShoppingActivity : BaseActivity() {

    // Read once on first use, and 0 when the bundle is null or lacks the key.
    private val position: Int by lazy {
        mBundle?.getInt("position", 0) ?: 0
    }

    override fun getLayoutId() = R.layout.activity_group_shopping

    override fun onClick(view: View?) {
        super.onClick(view)
        if (view?.id == R.id.tv_home || view?.id == R.id.tv_mine) {
            tabs.forEachIndexed { index, textView ->
                val select = view.id == textView.id
                if (select) {
                    vp.setCurrentItem(index, false)
                }
                textView.isSelected = select
            }
        }
    }

    // The order here must match the order of fragments added in onViewReady.
    private val tabs by lazy {
        arrayOf<TextView>(tv_home, tv_mine)
    }

    override fun onViewReady() {
        super.onViewReady()
        tabs.forEach {
            it.setOnClickListener(this)
        }
        val fragment = mutableListOf<BaseFragment>()
        fragment.add(GroupShoppingHomeFragment.getInstance())
        fragment.add(MyGroupFragment.newInstance())
        vp.adapter = FragmentViewPagerAdapter(supportFragmentManager, fragment)
        vp.setCurrentItem(position, false)
        // Highlights the tab for the page the pager actually shows after the jump.
        tabs[vp.currentItem].isSelected = true
    }

    companion object {
        fun start(context: Context, page: Int = 0) {
            val intent = Intent(context, GroupShoppingActivity::class.java).putExtra("position", page)
            // Needs a login: opened at once when logged in, otherwise after logging in.
            LoginActivity.checkLoginJump(context, intent)
        }

        /**
         * Index of the my-group page, for start's page argument.
         */
        const val PAGE_MINE = 1
    }
}
