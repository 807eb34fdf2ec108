/*
 * Shows a pavilion screen with a banner and three grids: regions and brands in three columns, and
 * suggested goods in two. Two requests fill them, both started once when the views are ready. Each
 * request passes through the activity's observable transformer. Neither waits on the other, so
 * either can finish first.
 */
package com.melbenix.shop.ui.activity.national

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDef
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsGridAdapter
import com.melbenix.shop.adapter.national.NationalBrandAdapter
import com.melbenix.shop.adapter.national.NationalRegionAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.EnumAdPositionType
import kotlinx.android.synthetic.main.activity_national_pavilion.*

class NationalPavilionActivity : BaseActivity() {

    companion object {
        /**
         * Starts the screen with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, NationalPavilionActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.activity_national_pavilion

    private val adapterRegion = NationalRegionAdapter()
    private val adapterBrand = NationalBrandAdapter()
    private val adapterMayLike = GoodsGridAdapter(this, true)


    override fun onViewReady() {
        super.onViewReady()
        // Layout managers and adapters are attached before getData runs, so the success handler
        // only has to replace adapter data.
        rv_region.layoutManager = GridLayoutManager(mContext, 3)
        rv_brand.layoutManager = GridLayoutManager(mContext, 3)
        rv_may_like.layoutManager = GridLayoutManager(mContext, 2)
        rv_region.adapter = adapterRegion
        rv_brand.adapter = adapterBrand
        rv_may_like.adapter = adapterMayLike
        tv_load_more_fail.setOnClickListener(this)
        getData()
    }

    private fun getData() {
        NetworkManager.adApi().get(EnumAdPositionType.APT_NATIONAL_PAVILIONS_TOP)
            .compose(getObservableTransformer())
            .subscribeDef(mContext, false, success = { ad_view.setBanners(it) })

        // One response carries regions, brands and favorites. A null response clears all three
        // adapters and hides the favorites header, because isNullOrEmpty is true for null. The
        // footer is then put in its end state, since nothing more is loaded after this single
        // call.
        NetworkManager.nationalApi().getHomeData()
            .compose(getObservableTransformer())
            .subscribeDef(mContext, success = { data ->
                adapterRegion.setNewData(data?.pavilions)
                adapterBrand.setNewData(data?.brands)
                tv_may_like?.visibility = if (data?.favorites.isNullOrEmpty()) View.GONE else View.VISIBLE
                adapterMayLike.setNewData(data?.favorites)
                ll_load_more_loading?.visibility = View.GONE
                tv_load_more_fail?.visibility = View.GONE
                tv_load_more_end?.visibility = View.VISIBLE
            })
    }

}
