/*
 * Lets the user pick one express company from a server list and hands it back to the caller as an
 * activity result. startForResult passes the current companyId, and the loaded list marks the
 * matching entry checked. The top bar's right text returns the checked entry's id, name and code
 * as extras. On the caller's side, parseResult rebuilds an ExpressCompanyBean from those same
 * extras. The extra keys written in setResult must stay identical to the ones parseResult reads.
 */
package com.melbenix.shop.ui.activity.refund

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.toast.ToastUtils
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.adapter.refund.ExpressCompanyAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.ExpressCompanyBean
import com.melbenix.shop.view.TopBar

class SelectExpressActivity :BaseActivity(){
    companion object {
        /**
         * Returns null for a null intent or when the id extra is absent. A result without a
         * selected company therefore never yields a bean.
         */
        fun parseResult(intent: Intent?):ExpressCompanyBean?{
            if(intent == null) return null
            val bean = ExpressCompanyBean(
                intent.getStringExtra("id"),
                intent.getStringExtra("companyName"),
                intent.getStringExtra("companyCode")
            )
            return if(bean.id!=null){
                bean
            }else null
        }
        /**
         * owner must be an Activity or a Fragment, otherwise this throws IllegalArgumentException.
         * A Fragment starts the request itself so the result reaches that Fragment.
         */
        fun startForResult(owner:Any,requestCode:Int,companyId:String?){
            if(owner is Activity ){
                owner.startActivityForResult(Intent(owner,SelectExpressActivity::class.java).putExtra("companyId",companyId),requestCode)
            }else if(owner is Fragment){
                owner.startActivityForResult(Intent(owner.context,SelectExpressActivity::class.java).putExtra("companyId",companyId),requestCode)
            }else throw IllegalArgumentException("必须传入一个fragmeng或者activity")
        }
    }
    /**
     * Read once from the launching extras and null when none was passed. It is only used to
     * pre-check the matching row.
     */
    private val companyId:String? by lazy {
        mBundle?.getString("companyId")
    }
    override fun getLayoutId(): Int = R.layout.activity_select_express_company
    private val adapter = ExpressCompanyAdapter()
    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if(action == TopBar.Action.ACTION_RIGHT_TEXT){
            val checkItem = adapter.getCheckItem()
            // With nothing checked, a toast is shown and the screen stays open with no result set.
            if(checkItem == null){
                ToastUtils.showToast("请先选择物流公司")
            }else{
                // The keys here mirror those parseResult reads, and the caller's onActivityResult
                // receives this Intent with RESULT_OK.
                setResult(Activity.RESULT_OK,Intent()
                    .putExtra("companyName",checkItem.courierName)
                    .putExtra("companyCode",checkItem.courierCode)
                    .putExtra("id",checkItem.id))
                finish()
            }
        }
    }
    override fun onViewReady() {
        super.onViewReady()
        findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = this@SelectExpressActivity.adapter
            itemAnimator = null
            animation = null
            layoutAnimation = null
        }
        NetworkManager
            .logisticsApi()
            .listExpressCompanies()
            .compose(this.getObservableTransformer()).subscribeDef(mContext, success = { list->
            adapter.setNewData(list?.map {
                // Each entry's checked flag is overwritten from a comparison with companyId, so
                // the previously chosen company appears pre-selected and no other entry does.
                it.checked = it.id == companyId
                it
            })
        })
    }
}
