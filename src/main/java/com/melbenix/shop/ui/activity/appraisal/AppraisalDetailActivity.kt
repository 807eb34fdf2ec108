/*
 * Shows a full-screen pager of zoomable images with an optional evaluation text panel under a top
 * bar. start packs the page position, image URLs, text and a fromAdd flag into the Intent, and the
 * lazy fields read them back from mBundle. onViewReady builds one PhotoView page per URL and keeps
 * the bar title in "page/total" form. The bar's right text action ends the screen with the current
 * page index as its result.
 */
package com.melbenix.shop.ui.activity.appraisal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import app.toast.ScreenUtil
import app.image.glide.ImageRequests
import androidx.viewpager.widget.ViewPager
import com.lihb.customviewpager.adapter.SimpleViewPagerAdapter
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.view.TopBar
import com.melbenix.shop.view.TopBar.Action
import uk.co.senab.photoview.PhotoView
import kotlinx.android.synthetic.main.activity_appraisal_detail.*

class AppraisalDetailActivity : BaseActivity() {

    // Builds one full-screen PhotoView per image URL, in list order; a null or empty list gives no
    // pages.
    private fun getViews(list: ArrayList<String>?): List<View> {

        val views = ArrayList<View>()
        list?.forEach {
            with(PhotoView(mContext)) {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Each image loads as a bitmap and goes to ImageLoadListener, which sets it on
                // this same PhotoView.
                ImageRequests.with(this).asBitmap().load(it).listener(ImageLoadListener(this)).into(this)
                // Tapping the image toggles the top bar and the evaluation text
                setOnClickListener {
                    // topBar visibility is the toggle state; the text panel follows it but stays
                    // hidden while content is null or empty.
                    if (topBar?.visibility == View.VISIBLE) {
                        nsl.visibility = View.GONE
                        topBar?.visibility = View.GONE
                    } else {
                        nsl.visibility = if (content.isNullOrEmpty()) View.GONE else View.VISIBLE
                        topBar?.visibility = View.VISIBLE
                    }
                }
                views.add(this)
            }
        }

        return views
    }

    // A missing bundle or key falls back to page 0 and to fromAdd being false.
    private val position by lazy { mBundle?.getInt("position", 0) ?: 0 }
    private val fromAdd by lazy { mBundle?.getBoolean("fromAdd", false) ?: false }
    private val content by lazy { mBundle?.getString("content") }
    private val imgs by lazy { mBundle?.getStringArrayList("imgs") }

    override fun autoStatusBarColor(): Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_appraisal_detail

    override fun onViewReady() {
        super.onViewReady()

        //沉浸式
        setFullscreen()
        setStatusBarColor(Color.TRANSPARENT, false)
        setNavigationColor(Color.BLACK, false)

        if (fromAdd) {
            nsl.visibility = View.GONE
            // When fromAdd is set the right action shows a delete text, which doAnTopBarAction
            // handles.
            topBar?.setRightActionText("删除")
        } else nsl.visibility = View.VISIBLE

        tv_evaluation.text = content
        nsl.visibility = if (content.isNullOrEmpty()) View.GONE else View.VISIBLE

        topBar?.apply {
            // The bar is padded down by the status bar height because the screen is drawn
            // fullscreen under a transparent status bar.
            val top = ScreenUtil.getStatusBarHeight(mContext)
            setPadding(paddingLeft, top, paddingRight, paddingBottom)
        }

        val views = getViews(imgs)
        vp.adapter = SimpleViewPagerAdapter(views)
        val count = views.size
        // Keeps every page alive, so images are not reloaded when swiping back.
        vp.offscreenPageLimit = count
        topBar?.setTitle("1/$count")
        // The listener is added before currentItem is set, so jumping to position updates the
        // title: position 2 of 5 pages shows "3/5"; with position 0 no page change fires and the
        // "1/5" set above stays.
        vp.doOnPageSelected {
            topBar?.setTitle("${it + 1}/$count")
        }
        vp.currentItem = position

    }

    override fun doOnTopBarAction(bar: TopBar, action: Action) {
        super.doOnTopBarAction(bar, action)
        if (action == Action.ACTION_RIGHT_TEXT) {
            // Hands back the shown page index under "index" with RESULT_OK, then closes.
            setResult(Activity.RESULT_OK, Intent().putExtra("index", vp.currentItem))
            finish()
        }
    }

    companion object {
        /**
         * With the defaults the first page opens with no images, no text and no delete action.
         */
        fun start(
            context: Context,
            position: Int = 0,
            imgs: ArrayList<String>? = null,
            content: String? = null,
            fromAdd: Boolean = false
        ) {
            context.startActivity(
                Intent(context, AppraisalDetailActivity::class.java)
                    .putExtra("position", position)
                    .putExtra("fromAdd", fromAdd)
                    .putStringArrayListExtra("imgs", imgs)
                    .putExtra("content", content)
            )
        }
    }
}

// Calls action with the index of every page selected.
private fun ViewPager.doOnPageSelected(action: (Int) -> Unit) =
    addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        // Fires for user swipes and for programmatic currentItem changes alike.
        override fun onPageSelected(position: Int) = action(position)
    })
