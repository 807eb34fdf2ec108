/*
 * Shows a group-shopping screen with one paged list per category. getData fetches the categories
 * and builds one RecyclerView page, one tab and one grid entry for each. It then loads page 1 of
 * every category at once, and getListData fetches further pages when the user scrolls. The
 * adapters and pageIndex lists share the category position as their index. A grid click selects a
 * tab, and a tab selection moves the pager and highlights the matching grid item.
 */
package com.melbenix.shop.ui.fragment.group

import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lihb.customviewpager.adapter.SimpleViewPagerAdapter
import com.melbenix.shop.R
import com.melbenix.shop.adapter.group.GroupShoppingCategoryAdapter
import com.melbenix.shop.adapter.group.GroupShoppingListAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.bean.GroupShoppingCategoryBean
import com.melbenix.shop.view.TopBar
import app.network.NetworkManager
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import kotlinx.android.synthetic.main.fragment_group_shopping_home.*

class GroupShoppingHomeFragment : BaseFragment() {

    companion object {
        fun getInstance() = GroupShoppingHomeFragment()
    }

    // Entries at the same position here and in pageIndex belong to the same category, so
    // createChildView must add them before getListData uses that index.
    private val adapters = ArrayList<GroupShoppingListAdapter>()
    private val pageIndex = ArrayList<Int>()

    private val adapterCategory: GroupShoppingCategoryAdapter = GroupShoppingCategoryAdapter()

    override fun getLayoutId(): Int = R.layout.fragment_group_shopping_home

    private fun createChildView(
        index: Int,
        bean: GroupShoppingCategoryBean
    ): View {
        val listView = RecyclerView(mContext)
        listView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        listView.layoutManager = LinearLayoutManager(mContext)
        val adapter = GroupShoppingListAdapter()
        adapters.add(adapter)
        // Zero means no page has loaded yet, so a load-more fired before the first response asks
        // for page 1.
        pageIndex.add(0)
        listView.adapter = adapter
        // The listener keeps this page's index and bean, so each list only fetches its own
        // category.
        adapter.setOnLoadMoreListener({ getListData(true,index,bean) }, listView)
        return listView
    }

    private fun getData() {
        NetworkManager.groupApi()
            .categoryList()
            .compose(getObservableTransformer())
            .subscribeDef(mContext) {
                adapterCategory.setNewData(it)
                // Highlights the first category to match the pager's first page.
                adapterCategory.check(0, true)
                val views = ArrayList<View>()
                val titles = ArrayList<String>()
                // Each page's adapter slot is created before its first getListData call needs it.
                it?.forEachIndexed { index, bean ->
                    views.add(createChildView(index, bean))
                    titles.add(bean.name ?: "")
                    getListData(false,index, bean)
                    tab_layout.run { addTab(newTab().setText(bean.name ?: "")) }
                }
                vp.adapter = SimpleViewPagerAdapter(views, titles)
            }
    }

    // Stores the server's currentPage and keeps the old value when it is null. For example, with
    // pageIndex 2 a load-more asks for page 3, and a null reply leaves 2, so the next scroll asks
    // for page 3 again.
    private fun getListData(loadMore:Boolean,index: Int, bean: GroupShoppingCategoryBean?) {
        // A refresh asks for page 1. A load-more keeps the last page and asks for the next one.
        NetworkManager.groupApi()
            .listPage(if (loadMore) pageIndex[index] + 1 else 1, bean?.id)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
                mContext,
                false,
                success = {
                    pageIndex[index] = it?.currentPage ?: pageIndex[index]
                    if (loadMore) {
                        // A load-more appends a null list as an empty one, while a refresh
                        // replaces the whole list.
                        adapters[index].addData(it?.list ?: listOf())
                    } else {
                        adapters[index].setNewData(it?.list)
                    }
                    if (it?.hasNext() == true) {
                        adapters[index].loadMoreComplete()
                    } else {
                        // Without a next page, the adapter stops asking for more.
                        adapters[index].loadMoreEnd()
                    }
                },
                end = {
                    if (!it && loadMore) {
                        // Only a failed load-more marks the footer as failed, while a failed
                        // refresh leaves the list unchanged.
                        adapters[index].loadMoreFail()
                    }
                }
            )
    }

    // The arrow's selected state is the only record of whether the grid is shown.
    private fun switchCategoryVisibility() {
        if (iv_arrow.isSelected) {
            iv_arrow.isSelected = false
            rv_category.isVisible = false
        } else {
            iv_arrow.isSelected = true
            rv_category.isVisible = true
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.iv_arrow -> switchCategoryVisibility()
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // Lays out four categories per row.
        rv_category.layoutManager = GridLayoutManager(mContext, 4)
        rv_category.adapter = adapterCategory
        topbar.doOnActionClicked { _, _, action ->
            if (action == TopBar.Action.ACTION_LEFT) {
                activity?.finish()
            }
        }
        adapterCategory.doOnItemClick { _, _, _, position ->
            adapterCategory.check(position, true)
            // Selecting the tab fires the tab listener, which moves the pager.
            tab_layout.getTabAt(position)?.select()
            switchCategoryVisibility()
        }
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Switches pages without animation, and a null tab falls back to position 0.
                vp.setCurrentItem(tab?.position ?: 0, false)
                adapterCategory.check(tab?.position ?: 0, true)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        iv_arrow.setOnClickListener(this)
        // Runs last, so the tab listener and grid adapter are already attached when the results
        // arrive.
        getData()
    }
}
