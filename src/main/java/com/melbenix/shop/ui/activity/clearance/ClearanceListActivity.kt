/*
 * Shows the clearance entries from the clearance API as a paged list and, in pick mode, returns
 * the chosen entry to the caller. The caller launches it with startForResult, passing a
 * preselected clearanceId. Tapping a row in pick mode stores that row's id and finishes. finish
 * then looks the id up among the loaded rows and puts its fields into the result Intent, which
 * parseResult reads back under the same keys. Rows also offer edit and delete, and the list
 * reloads from page 1 whenever the screen restarts.
 */
package com.melbenix.shop.ui.activity.clearance

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.ClearanceListAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.ClearanceBean
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_clearance_list.*

/**
 * 身份证列表
 */
class ClearanceListActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ClearanceListActivity::class.java))
        }

        /**
         * The result goes back to whichever Activity or Fragment makes the call, and both branches
         * set the same extras. Passing any other owner type throws.
         */
        fun startForResult(owner: Any, requestCode: Int, clearanceId: String?) {
            when (owner) {
                is Activity -> {
                    owner.startActivityForResult(Intent(owner, ClearanceListActivity::class.java)
                        .putExtra("pickMode", true)
                        .putExtra("clearanceId", clearanceId),
                        requestCode)
                }
                is Fragment -> {
                    owner.startActivityForResult(Intent(owner.context, ClearanceListActivity::class.java)
                        .putExtra("pickMode", true)
                        .putExtra("clearanceId", clearanceId),
                        requestCode)
                }
                else -> throw IllegalArgumentException("必须传入一个fragmeng或者activity")
            }
        }

        /**
         * Returns null when the intent is null or has no id. For example, finish sends RESULT_OK
         * with no data when no loaded row matches, so this gives null.
         */
        fun parseResult(intent: Intent?): ClearanceBean? {
            val bean = ClearanceBean()
            if (intent != null) {
                bean.idCardNum = intent.getStringExtra("idCardNum")
                bean.id = intent.getStringExtra("id")
                bean.realName = intent.getStringExtra("name")
                bean.auditState = intent.getStringExtra("auditState")
                bean.auditStateDesc = intent.getStringExtra("auditStateDesc")
            }
            return if (bean.id.isNullOrEmpty()) null else bean
        }
    }

    // Defaults to false when the screen was started without a bundle, as start does.
    private val pickMode by lazy { mBundle?.getBoolean("pickMode", false) ?: false }
    private val adapter by lazy { ClearanceListAdapter(pickMode) }

    // Starts as the caller's preselected id and is replaced when a row is tapped in pick mode.
    // finish reads it to pick the result row.
    private var clearanceId: String? = null

    override fun getLayoutId() = R.layout.activity_clearance_list
    override fun onViewReady() {
        super.onViewReady()
        clearanceId = mBundle?.getString("clearanceId")
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.animation = null
        rv.itemAnimator = null
        rv.adapter = adapter
        adapter.setEmptyView(EmptyHelper.getClearanceListEmptyView(mContext, rv)
        {
            goAddClearance()
        })
        // The empty view stays hidden until a page has arrived, so it does not show before
        // loading. The success callback switches it on.
        adapter.isUseEmpty(false)
        adapter.doOnChildItemClick { _, clearanceBean, view, _ ->
            when (view.id) {
                R.id.tv_edit ->
                    AddClearanceActivity.start(mContext, clearanceBean.id)
                R.id.tv_delete -> deleteClearance(clearanceBean)
            }
        }
        // Outside pick mode, tapping a row does nothing.
        adapter.doOnItemClick { _, clearanceBean, _, _ ->
            if (pickMode) {
                clearanceId = clearanceBean.id
                finish()
            }

        }
        adapter.setOnLoadMoreListener(
            { getData(true, false) }
            , rv)
        getData(true, true)
    }

    private fun deleteClearance(clearanceBean: ClearanceBean) {
        NetworkManager.clearanceApi().deleteClearance(clearanceBean.id)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false) {
            adapter.remove(adapter.data.indexOf(clearanceBean))
        }
    }

    private var pageIndex: Int = 0
    // loadMore appends the next page and otherwise the list is replaced from page 1. needLoading
    // only controls whether a loading indicator is shown. If the request fails, the end callback
    // marks load-more as failed.
    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        // A refresh requests page 1; the counter changes only when a page arrives.
        NetworkManager.clearanceApi().getClearanceList(if (loadMore) pageIndex + 1 else 1)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(mContext, needLoading, success = {
            pageIndex = it?.currentPage ?: pageIndex
            if (loadMore) {
                adapter.addData(it?.list ?: emptyList())
            } else {
                // Replaces every row. For example, after returning from the edit screen, changed
                // rows show fresh data.
                adapter.setNewData(it?.list)
            }
            if (it?.hasNext() == true) {
                // With another page the adapter keeps offering load-more. Otherwise loadMoreEnd
                // stops further requests.
                adapter.loadMoreComplete()
            } else {
                adapter.loadMoreEnd()
            }
            adapter.isUseEmpty(true)
        }, end = {
            if (!it) adapter.loadMoreFail()
        })
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads page 1 quietly on each return to this screen, so entries added or edited
        // elsewhere appear.
        getData(false, false)
    }

    private fun goAddClearance() {
        AddClearanceActivity.start(mContext)
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        when (action) {
            // The top bar's right text opens the add screen, as the empty view does.
            TopBar.Action.ACTION_RIGHT_TEXT ->
                goAddClearance()
            else -> {
            }
        }
    }

    // Only rows already loaded can match. If clearanceId is "7" and row "7" sits on a page not yet
    // fetched, the result carries no extras.
    override fun finish() {
        val item: ClearanceBean? = if (clearanceId.isNullOrEmpty()) {
            null
        } else {
            adapter.data.filter { it.id == clearanceId }.firstOrNull()
        }
        if (item != null) {
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("auditState", item.auditState)
                .putExtra("auditStateDesc", item.auditStateDesc)
                .putExtra("idCardNum", item.idCardNum)
                .putExtra("name", item.realName)
                .putExtra("id", item.id)
            )
        } else {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
