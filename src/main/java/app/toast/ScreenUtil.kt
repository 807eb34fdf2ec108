/*
 * Converts between dp and px and reads screen, status-bar and navigation-bar sizes in pixels. Bar
 * heights come from platform dimension resources looked up by name. When no id is found there is a
 * fallback: 0 for the navigation bar, 24 dp for the status bar. Screen sizes come from the default
 * display's metrics, through either the context's window service or the activity's window manager.
 * Which overload runs depends on the argument's static type. The Activity overload of
 * getStatusBarHeight measures the live window instead.
 */
package app.toast

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager

object ScreenUtil
{
    /**
     * 取得虚拟导航栏高度
     */
    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int
    {
        val dimenName = "navigation_bar_height"
        val sysModule = "android"
        val resourceId = context.resources.getIdentifier(
            dimenName, "dimen", sysModule)
        // getIdentifier returns 0 when no such resource exists, hence the positive check.
        return if (resourceId > 0)
        {
            context.resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * dp转成的px值
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int
    {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28. Negative inputs truncate toward zero instead.
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * px 值转成的dp值
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Float): Int
    {
        val scale = context.resources.displayMetrics.density
        // Example: 100 px at density 3 gives 33.33 + 0.5 = 33.83, which truncates to 33 dp.
        return (px / scale + 0.5f).toInt()
    }

    /**
     * 取得系统状态栏高度
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int
    {
        val dimenName = "status_bar_height"
        val sysModule = "android"
        val resourceId = context.resources.getIdentifier(
            dimenName, "dimen", sysModule)
        // The fallback is 24 dp converted through dpToPx, for example 48 px at density 2.
        return if (resourceId > 0)
        {
            context.resources.getDimensionPixelSize(resourceId)
        } else dpToPx(context, 24f)
    }

    /**
     * 获取屏幕宽度
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int
    {
        //获取屏幕分辨率
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // This fills the same default-display metrics that the Activity overloads read, just
        // through the context's window service.
        wm.defaultDisplay.getMetrics(dm)
        return dm.widthPixels
    }

    /**
     * 获取屏幕高度
     */
    @JvmStatic
    fun getScreenHeight(context: Context): Int
    {
        //获取屏幕分辨率
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return dm.heightPixels
    }

    /**
     * 获取屏幕宽度
     */
    @JvmStatic
    fun getScreenWidth(context: Activity): Int
    {
        //获取屏幕分辨率
        val metrics = DisplayMetrics()
        val windowManager = context.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * 获取屏幕高度
     */
    @JvmStatic
    fun getScreenHeight(context: Activity): Int
    {
        //获取屏幕分辨率
        val metrics = DisplayMetrics()
        val windowManager = context.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * 获取状态栏的高度
     */
    @JvmStatic
    fun getStatusBarHeight(context: Activity): Int
    {
        val rect = Rect()
        val window: Window = context.window
        // The visible frame's top edge lies below any status bar, so its y offset is taken as the
        // bar height. This depends on the window's current layout, not on a resource.
        window.decorView.getWindowVisibleDisplayFrame(rect)
        return rect.top
    }

}
