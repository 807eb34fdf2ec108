/*
 * Runs the search screen: a keyword can come from the top bar's input, a tapped history entry or a
 * tapped hot keyword, and each one goes through goSearch, which opens the results screen and
 * stores the keyword in history through SpHelper. History is reloaded from SpHelper on every
 * onResume, so keywords added by goSearch appear when the user comes back. Hot keywords are
 * fetched once in onViewReady, and their group is shown only for a non-empty list. Both lists use
 * a flow layout and the same adapter class, with different item types.
 */
package com.melbenix.shop.ui.activity.search

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.utils.SpHelper
import app.prefs.subscribeDef
import app.toast.ActivityStack
import com.melbenix.shop.R
import com.melbenix.shop.adapter.SearchHistoryAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.SearchHotKeyBean
import com.melbenix.shop.view.TopBar
import com.melbenix.shop.view.layout.manager.FlowLayoutManager

class SearchActivity : BaseActivity() {

    companion object {
        fun start(context: Context, sequence: CharSequence? = null) {
            // Close any search screen already open before starting a new one
            ActivityStack.finishActivity(SearchActivity::class.java)
            val intent = Intent(context, SearchActivity::class.java)
            // A null or empty keyword is not put in the intent, so onViewReady reads null from
            // mBundle and the input starts blank.
            if (!sequence.isNullOrEmpty())
                intent.putExtra("keyword", sequence)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_search

    override fun getTopBarId(): Int = R.id.topbar

    private val adapterHistory: SearchHistoryAdapter<String> = SearchHistoryAdapter()
    private val adapterHot: SearchHistoryAdapter<SearchHotKeyBean> = SearchHistoryAdapter()

    private fun getHotData() {
        NetworkManager.commonApi()
            .listSearchHotKey()
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
                adapterHot.setNewData(it)
                // A null or empty response hides the hot group, so an empty list gives GONE.
                findViewById<Group>(R.id.group_hot).visibility = if (it != null && it.isNotEmpty()) View.VISIBLE else View.GONE
            }
    }

    private fun goSearch(keyword: String) {
        SearchResultActivity.start(mContext, keyword)
        // Stored so that the next onResume shows this keyword in the history list.
        SpHelper.addSearchHistory(keyword)
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        // Only the right text action closes the screen; every other action gets only the base
        // handling.
        if (TopBar.Action.ACTION_RIGHT_TEXT == action) {
            finish()
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.iv_clean_history -> {
                // The group is hidden at once rather than waiting for onResume to reload the now
                // empty history.
                findViewById<Group>(R.id.group_history).visibility = View.GONE
                SpHelper.cleanSearchHistory()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val history = SpHelper.getSearchHistory()
        adapterHistory.setNewData(history)
        if (history.isEmpty()) findViewById<Group>(R.id.group_history).visibility = View.GONE
        else findViewById<Group>(R.id.group_history).visibility = View.VISIBLE
    }

    override fun onViewReady() {
        super.onViewReady()
        findViewById<TopBar>(R.id.topbar).setSearchText(mBundle?.getCharSequence("keyword"))
        findViewById<TopBar>(R.id.topbar).doOnEditorAction { v, actionId, _ ->
            if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                goSearch(v.text.toString())
                true
            } else false
        }
        findViewById<RecyclerView>(R.id.rv_history).layoutManager = FlowLayoutManager(mContext, false)
        findViewById<RecyclerView>(R.id.rv_history).adapter = adapterHistory
        adapterHistory.doOnItemClick { _, item, _, _ ->
            goSearch(item)
        }
        findViewById<RecyclerView>(R.id.rv_hot).layoutManager = FlowLayoutManager(mContext, false)
        findViewById<RecyclerView>(R.id.rv_hot).adapter = adapterHot
        adapterHot.doOnItemClick { _, item, _, _ ->
            goSearch(item.wordName)
        }
        // Routes taps to onClick above, where only the clean-history icon is handled.
        findViewById<ImageView>(R.id.iv_clean_history).setOnClickListener(this)
        findViewById<TopBar>(R.id.topbar).showInputWindows()
        // Called after both adapters are attached, so setNewData in getHotData fills a list that
        // is already bound.
        getHotData()
    }
}
