/*
 * Lists the express packages of one order, looked up by an order id from the launch extras. The
 * packages are loaded once in onViewReady, with no refresh path. After loading, the adapter
 * expands all of its groups. The onClick override copies the number view's text when tv_copy is
 * the clicked view.
 */
package com.melbenix.shop.ui.activity.express

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.ClipboardHelper
import app.prefs.subscribeDef
import app.toast.ToastUtils.showToast
import com.melbenix.shop.R
import com.melbenix.shop.adapter.express.ExpressMultipleAdapter
import com.melbenix.shop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_express_multiple.*

class ExpressMultipleActivity : BaseActivity() {
    // The key must match the one start() writes, and the id is read lazily on the first getData
    // call.
    private val orderId: String? by lazy {
        mBundle?.getString("orderId")
    }

    companion object {
        fun start(context: Context, orderId: String?) {
            context.startActivity(
                Intent(
                    context,
                    ExpressMultipleActivity::class.java
                ).putExtra("orderId", orderId)
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_express_multiple
    }

    private val adapter = ExpressMultipleAdapter()

    override fun onViewReady() {
        super.onViewReady()
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        getData()
    }

    private fun getData() {
        NetworkManager.logisticsApi().listExpressPackages(orderId)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, success = {
                adapter.setNewData(it)
                adapter.expandAll()
            })
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_copy -> {
                // This copies whatever the view currently displays, including any text around the
                // number.
                ClipboardHelper.copyToClipboard(tv_express_num.text)
                showToast("复制成功")
            }
            else -> {
            }
        }
    }
}
