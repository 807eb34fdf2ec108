/*
 * Shows the user's saved addresses in a paged list with edit, delete and default toggles, and in
 * pick mode returns one chosen address to the caller. Callers use startForResult, which sets the
 * pickMode and receiverId extras. onViewReady wires the adapter and loads the first page, and
 * onRestart reloads page one so changes made in AddAddressActivity appear on return. finish looks
 * up receiverId among the rows the adapter holds and packs the match into the result intent, which
 * parseResult turns back into an AddressBean.
 */
package com.melbenix.shop.ui.activity.address

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.EmptyHelper
import app.prefs.dontCareResult
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import com.melbenix.shop.R
import com.melbenix.shop.adapter.AddressListAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.AddressBean
import com.melbenix.shop.view.TopBar
import kotlinx.android.synthetic.main.activity_address_list.*

/**
 * 收获地址列表
 */
class AddressListActivity : BaseActivity() {

    // Starts at 0, so the first load, made with loadMore set to true, asks for page 0 + 1 = 1.
    private var pageIndex = 0

    // Without a bundle or the key, the list only browses, and tapping a row does nothing.
    private val pickMode by lazy { mBundle?.getBoolean("pickMode", false) ?: false }

    private val adapter by lazy { AddressListAdapter(pickMode) }

    // Seeded from the launch extras and overwritten by the tapped row in pick mode; finish uses it
    // to choose which address goes into the result.
    private var receiverId: String? = null

    private fun deleteAddress(addressBean: AddressBean) {
        NetworkManager.addressApi().delete(addressBean.id)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, showLoading = false) {
                // Runs only after the server accepts the delete, and removes the row locally
                // instead of reloading the page.
                adapter.remove(adapter.data.indexOf(addressBean))
            }
    }

    // pageIndex holds the last page loaded and each load-more asks for pageIndex + 1. A refresh
    // fetches page 1 and replaces the list. A missing currentPage in the
    // response keeps the old index.
    private fun getData(loadMore: Boolean, needLoading: Boolean) {
        NetworkManager.addressApi().list(if (loadMore) pageIndex + 1 else 1)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
                mContext, needLoading, success = {
                    pageIndex = it?.currentPage ?: pageIndex
                    if (loadMore) {
                        // A null list appends nothing, but the load-more state below is still
                        // updated.
                        adapter.addData(it?.list ?: emptyList())
                    } else
                        adapter.setNewData(it?.list)

                    if (it?.hasNext() == true) {
                        // Lets the adapter call the load-more listener again when the user scrolls
                        // to the bottom.
                        adapter.loadMoreComplete()
                    } else {
                        // Stops further load-more calls until the next refresh.
                        adapter.loadMoreEnd()
                    }
                    adapter.isUseEmpty(true)
                },
                end = {
                    if (!it)
                        adapter.loadMoreFail()
                }
            )
    }

    private fun goAddAddress() {
        AddAddressActivity.start(mContext)
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if (action == TopBar.Action.ACTION_RIGHT_TEXT) {
            goAddAddress()
        }
    }

    override fun finish() {
        if (!receiverId.isNullOrEmpty()) {
            // Only rows already loaded are searched. If the receiver is not among them, control
            // falls through to the plain result below.
            val addressBean = adapter.data.firstOrNull { it.id == receiverId }
            addressBean?.let {
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra("address", it.fullAddress)
                    .putExtra("phone", it.phone)
                    .putExtra("name", it.consignee)
                    .putExtra("id", it.id))
                super.finish();
                return
            }
        }
        // No extras are attached here, so parseResult returns null for this result.
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    override fun onRestart() {
        super.onRestart()
        // A silent refresh of page 1. It replaces the list, and currentPage from the response
        // resets pageIndex.
        getData(false, false)
    }

    override fun onViewReady() {
        super.onViewReady()

        receiverId = mBundle?.getString("receiverId")

        rv.layoutManager = LinearLayoutManager(mContext)
        rv.animation = null
        rv.itemAnimator = null
        rv.adapter = adapter
        adapter.setEmptyView(EmptyHelper.getAddressListEmptyView(mContext, rv) {
            goAddAddress()
        })
        // Keeps the empty view hidden until getData finishes a successful load and turns it on, so
        // it does not show before any data arrives.
        adapter.isUseEmpty(false)
        adapter.doOnChildItemClick { _, item, view, position ->
            when (view.id) {
                R.id.tv_edit -> {
                    AddAddressActivity.start(mContext, item.id)
                }
                R.id.layout_default -> {
                    // The row is flipped locally before the request is sent, and the request's
                    // result is ignored.
                    adapter.setDefault(position, !item.isDefault)
                    NetworkManager.addressApi().setDefault(addressId = item.id, isDefault = item.isDefault)
                        .compose(getObservableTransformer())
                        .dontCareResult {
                        }
                }
                R.id.tv_delete -> {
                    deleteAddress(item)
                }
            }
        }
        adapter.doOnItemClick { _, item, _, _ ->
            if (pickMode) {
                // Replaces the id passed in at launch, so finish returns the tapped address.
                receiverId = item.id
                finish()
            }
        }
        adapter.setOnLoadMoreListener({
            getData(true, false)
        }, rv)

        // Appends page 1 to the still-empty adapter and shows the loading indicator, unlike the
        // later silent loads.
        getData(true, true)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_address_list
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AddressListActivity::class.java))
        }

        /**
         * The result goes back to the Activity or Fragment that started the list. Any other owner
         * throws.
         */
        fun startForResult(owner: Any, requestCode: Int, receiverId: String?) {
            if (owner is Activity) {
                owner.startActivityForResult(
                    Intent(
                        owner,
                        AddressListActivity::class.java
                    )
                        .putExtra("pickMode", true)
                        .putExtra("receiverId", receiverId)
                    , requestCode
                )
            } else if (owner is Fragment) {
                owner.startActivityForResult(
                    Intent(
                        owner.context,
                        AddressListActivity::class.java
                    ).putExtra("pickMode", true)
                        .putExtra("receiverId", receiverId), requestCode
                )
            } else {
                throw IllegalArgumentException("必须传入一个fragmeng或者activity")
            }
        }

        fun parseResult(intent: Intent?): AddressBean? {
            // The extra put as fullAddress is read back into the address field.
            return AddressBean().apply {
                intent?.let {
                    address = it.getStringExtra("address")
                    id = it.getStringExtra("id")
                    consignee = it.getStringExtra("name")
                    phone = it.getStringExtra("phone")
                }
            }.takeIf {
                // Gives null when the intent is null or has no id, as with the extra-less result
                // from finish.
                !it.id.isNullOrEmpty()
            }
        }
    }
}
