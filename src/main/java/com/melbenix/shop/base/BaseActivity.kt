/*
 * Serves as a base activity that subclasses configure through overridable hooks for layout, top
 * bar, orientation and status-bar behaviour. onCreate runs the hooks in a fixed order:
 * doBeforeSuperCreate runs before the framework create, then setContentView, then top bar wiring,
 * then assignViews and onViewReady. Each instance is pushed onto ActivityStack on create and
 * removed on destroy. The Rx transformers move work to the io scheduler, deliver results on the
 * main thread, and by default dispose streams when the activity is destroyed.
 */
package com.melbenix.shop.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import app.toast.ActivityStack
import com.melbenix.shop.R
import com.melbenix.shop.view.TopBar
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@SuppressLint("Registered")
open class BaseActivity  : RxAppCompatActivity(), View.OnClickListener {

    lateinit var mContext : Context

    var mBundle : Bundle? = null

    /**
     * Resolved on first access, which onCreate makes after setContentView, so the id lookup sees
     * the inflated layout; it stays null when the layout has no view with that id.
     */
    val topBar : TopBar? by lazy { findViewById<TopBar>(getTopBarId()) }

    open fun autoStatusBarColor():Boolean = true

    open fun assignViews() {}

    open fun isSpecialOrientation():Boolean = false

    @LayoutRes
    open fun getLayoutId():Int = 0

    @IdRes
    open fun getTopBarId():Int = R.id.default_top_bar

    open fun doBeforeSuperCreate(savedInstanceState:Bundle?) {}

    open fun doOnBackClicked(bar:TopBar):Boolean = false

    open fun doOnTopBarAction(bar: TopBar , action:TopBar.Action) {}

    open fun onViewReady() {}

    /**
     * Upstream work subscribes on io and results arrive on the main thread; passing false also
     * binds the stream so it is disposed at the DESTROY lifecycle event, while true leaves
     * disposal to the caller.
     */
    fun <T> getFlowableTransformer(noAutoDispose: Boolean?):FlowableTransformer<T, T> = object : FlowableTransformer<T, T> {
        override fun apply(upstream: Flowable<T>): Flowable<T> {
            var subscribe = upstream.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            if (!noAutoDispose!!) {
                subscribe = subscribe.compose(this@BaseActivity.bindUntilEvent(ActivityEvent.DESTROY))
            }
            return subscribe
        }
    }

    /**
     * Defaults to auto-disposal at DESTROY.
     */
    fun <T> getFlowableTransformer():FlowableTransformer<T, T> = getFlowableTransformer(false)

    fun <T> getObservableTransformer(noAutoDispose: Boolean?):ObservableTransformer<T, T> = object : ObservableTransformer<T, T> {
        override fun apply(upstream: Observable<T>): Observable<T> {
            val subscribe = upstream.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            return if (!noAutoDispose!!) subscribe.compose(this@BaseActivity.bindUntilEvent(ActivityEvent.DESTROY)) else subscribe
        }
    }

    fun <T> getObservableTransformer():ObservableTransformer<T, T> = getObservableTransformer(false)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the share SDK after the framework handles them, so share
        // callbacks reach it as well.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pushed before anything else, paired with the removal in onDestroy.
        ActivityStack.push(this)
        mContext = this
        // Portrait is forced unless a subclass returns true from isSpecialOrientation.
        if (!isSpecialOrientation()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The hook runs before super.onCreate, so a subclass can prepare state the framework
        // create depends on.
        doBeforeSuperCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        // A layout id of 0, the default, skips setContentView, so the subclass must set its own
        // content.
        if(getLayoutId() != 0){
            setContentView(getLayoutId())
        }
        mBundle = intent.extras
        // By default the status bar is white with the light-bar flag, which gives dark icons; the
        // navigation bar is always set to white the same way.
        if(autoStatusBarColor()) {
            setStatusBarColor(ContextCompat.getColor(mContext , R.color.White) , true)
        }
        setNavigationColor(Color.WHITE , true)
        topBar?.let {
            it.doOnActionClicked { _, bar , action ->
                when{
                    // Example: a left action whose doOnBackClicked returns false finishes the
                    // activity; returning true consumes it, and every other action goes to
                    // doOnTopBarAction.
                    action == TopBar.Action.ACTION_LEFT && !doOnBackClicked(bar) -> finish()
                    else -> doOnTopBarAction(bar , action)
                }
            }
        }
        // assignViews runs before onViewReady, so views are bound when onViewReady runs.
        assignViews()
        onViewReady()
        PushAgent.getInstance(this).onAppStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.remove(this)
    }

    /**
     * Empty default so subclasses can pass this activity as a click listener and override only
     * what they need.
     */
    override fun onClick(v: View?) {}

    // Adds the flags to the current system UI visibility; layout always extends behind the status bar
    fun setFullscreen(isShowStatusBar: Boolean = true , isShowNavigationBar: Boolean = true , isLayoutNavigation : Boolean = false) {
        // Example: isShowStatusBar=false adds FULLSCREEN to LAYOUT_STABLE, LAYOUT_FULLSCREEN and
        // IMMERSIVE_STICKY.
        var option = if(!isShowStatusBar) {
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        option = if(isLayoutNavigation){ option or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION} else option
        option = if(!isShowNavigationBar) { option or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION } else option
        // Flags are OR-ed into the existing visibility, so this method never clears a flag set
        // earlier.
        window.decorView.systemUiVisibility = option or window.decorView.systemUiVisibility
    }

    fun setNavigationColor(color: Int , lightBar: Boolean){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The light navigation flag is applied only from API 26; lightBar=false clears it with
            // a mask.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var option = window.decorView.systemUiVisibility
                option = if (lightBar) {
                    option or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    option and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
                window.decorView.systemUiVisibility = option
            }
            window.navigationBarColor = color
        }
    }

    /**
     * From API 21 the color is applied and, from API 23, the light flag toggled; on API 19–20 only
     * a translucent status bar is requested and the color is ignored.
     */
    fun setStatusBarColor(@ColorInt color: Int, lightStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var option = window.decorView.systemUiVisibility
                option = if (lightStatusBar) {
                    option or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    option and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                window.decorView.systemUiVisibility = option
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

}
