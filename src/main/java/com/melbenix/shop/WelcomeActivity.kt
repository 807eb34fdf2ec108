/*
 * Shows a three-page pager of full-screen welcome images with a page indicator. Tapping the third
 * page opens MainActivity, saves the current version code to SpHelper and closes. Back goes to the
 * previous page instead of leaving.
 */
package com.melbenix.shop

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.toast.AppInfo
import com.melbenix.shop.utils.SpHelper
import com.lihb.customviewpager.adapter.SimpleViewPagerAdapter
import com.melbenix.shop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WelcomeActivity::class.java))
        }
    }

    // Each page is an ImageView that fills the pager and is stretched to fit with FIT_XY, set to
    // image level 1.
    private fun createImageView(imgRes: Int): View {
        val imageView = ImageView(mContext)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.setImageResource(imgRes)
        imageView.setImageLevel(1)
        return imageView
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun onBackPressed() {
        val currentItem = vp.currentItem
        // Example: on page 2, back goes to page 1. On page 0 it does nothing, and super is never
        // called, so back can't leave this screen.
        if (currentItem - 1 >= 0) {
            vp.setCurrentItem(currentItem - 1, true)
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        setStatusBarColor(Color.TRANSPARENT, false)
        setFullscreen()
        val views = ArrayList<View>()
        views.add(createImageView(R.mipmap.welcome1_16_9))
        views.add(createImageView(R.mipmap.welcome2_16_9))
        val imageView3 = createImageView(R.mipmap.welcome3_16_9)
        // Only the last page reacts to taps. The version code is saved on this tap alone, so
        // leaving any other way saves nothing.
        imageView3.setOnClickListener {
            MainActivity.launch(mContext)
            SpHelper.versionCode = AppInfo.versionCode
            finish()
        }
        views.add(
            imageView3
        )
        vp.adapter = SimpleViewPagerAdapter(views)
        indicator.setViewPager(vp)
    }

}
