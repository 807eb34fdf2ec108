/** Replacement for com.lihb.customviewpager (not served): only the members this app calls. */
package com.lihb.customviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off (isCanScroll = false); pages still change in code.
 */
open class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    var isCanScroll = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isCanScroll && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = isCanScroll && super.onTouchEvent(ev)

    /** Calls action with the position of each newly selected page. */
    fun doOnPageSelected(action: (Int) -> Unit): OnPageChangeListener {
        val listener = object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = action(position)
        }
        addOnPageChangeListener(listener)
        return listener
    }
}
