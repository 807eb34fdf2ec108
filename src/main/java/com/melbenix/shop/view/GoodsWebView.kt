/*
 * Makes a WebView work as a nested scrolling child, so a vertical drag can go either to the
 * enclosing nested scrolling parent or to the page itself. onTouchEvent starts a vertical nested
 * scroll on press and stops it on release or cancel. On each move it measures the vertical
 * distance since the previous event and checks where the view sits in the window. It then either
 * sends that distance to the parent through dispatchNestedPreScroll or lets WebView scroll. Every
 * NestedScrollingChild call is forwarded to a single NestedScrollingChildHelper, created the first
 * time it is needed.
 */
package com.melbenix.shop.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

class GoodsWebView @JvmOverloads constructor(context: Context,attrs:AttributeSet?=null,defStyleAttr:Int=0):WebView(context,attrs,defStyleAttr),NestedScrollingChild{

    companion object{
        const val INVALID_POINTER = -1
        const val TAG = "GoodsWebView";
        const val SCROLL_STATE_IDLE = 0;
        const val SCROLL_STATE_DRAGGING = 1;
        const val SCROLL_STATE_SETTLING = 2;
    }

    private var mVelocityTracker: VelocityTracker? = null

    private var mScrollState = SCROLL_STATE_IDLE
    /**
     * Holds the page's current vertical scroll offset, kept up to date by onScrollChanged.
     */
    private var webviewScrollY:Int = 0
    /**
     * Holds the y of the previous touch event in view coordinates, so each move gives the distance
     * since the last event rather than since the press.
     */
    private var lastY:Float = 0.toFloat()

    /**
     * The touch slop and both fling velocities come from ViewConfiguration in init, so they are in
     * pixels for this device's density.
     */
    private var mTouchSlop =0

    private var mMinFlingVelocity = 0;

    private var mMaxFlingVelocity = 0;

    private var mScrollPointerId = INVALID_POINTER;

    private var mLastTouchX = 0;

    private var mLastTouchY = 0;

    private var mInitialTouchX = 0;

    private var mInitialTouchY = 0;

    private var mChildHelper: NestedScrollingChildHelper? = null;

    /**
     * These arrays are reused on every dispatchNestedPreScroll call, and the helper writes the
     * parent's consumed distance and window offset into them.
     */
    private val mScrollOffset = IntArray(2)

    private val mScrollConsumed =IntArray(2)

    private val mNestedOffsets = IntArray(2)


    init {
        val vc = ViewConfiguration.get(context)
        mTouchSlop = vc.scaledTouchSlop
        mMinFlingVelocity = vc.scaledMinimumFlingVelocity
        mMaxFlingVelocity = vc.scaledMaximumFlingVelocity
        mScrollPointerId = INVALID_POINTER
        mScrollOffset[0] = 0
        mScrollOffset[1] = 0
        mScrollConsumed[0] = 0
        mScrollConsumed[1] = 0
        mNestedOffsets[0] = 0
        mNestedOffsets[1] = 0
        // This assignment goes through the setNestedScrollingEnabled override, which creates the
        // helper if it does not exist yet.
        isNestedScrollingEnabled = true
    }



    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        this.webviewScrollY = t
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val coords = intArrayOf(0,0)
        // Fills coords with the view's top-left corner in window pixels; only coords[1], the top,
        // is read, and only in the move branch.
        getLocationInWindow(coords)
        if (event.action == MotionEvent.ACTION_DOWN) {
            lastY = event.y
            // A nested scroll must be started on press, or dispatchNestedPreScroll has no parent
            // to report to and returns false.
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
        }
        // After stopping the nested scroll, up and cancel still fall through to super so WebView
        // finishes its own gesture handling.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            stopNestedScroll()
        }
        if (event.action == MotionEvent.ACTION_MOVE) {
            // Measured from the previous event: a press at 500 then a move to 420 gives 80. A
            // positive value means the finger moved up.
            val dy = lastY - event.y
            lastY = event.y
            // Hand the move to the nested scrolling parent unless the view sits at the window top and can scroll itself
            if (coords[1] != 0 || !canScrollVertically(dy.toInt())) {
                // Returning true keeps the event from WebView, so the page does not scroll. The
                // nested scrolling parent gets the distance instead.
                dispatchNestedPreScroll(0, dy.toInt(), mScrollConsumed, mScrollOffset)
                return true
            } else {
                // Keeps ancestors from stealing the rest of the gesture while the page scrolls
                // itself. For example, with the view top at window y 0, a move of dy 80 and more
                // page below, canScrollVertically(80) is true, so the page scrolls.
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }
        return super.onTouchEvent(event)
    }



    /**
     * Does nothing if the state is unchanged. Otherwise it logs with a new Exception so the log
     * includes the calling stack, then stores the state. For any state other than settling it also
     * calls stopScrollersInternal.
     */
    private fun setScrollState(state: Int) {
        if (state == mScrollState) {
            return
        }
        Log.d(TAG, "setting scroll state to $state from $mScrollState",
            Exception()
        )
        mScrollState = state
        if (state != SCROLL_STATE_SETTLING) {
            stopScrollersInternal()
        }
    }

    private fun stopScrollersInternal() {

    }


    /**
     * Clears any recorded velocity samples, if a tracker exists, and ends the nested scroll.
     */
    private fun resetTouch(){
        if (mVelocityTracker !=null){
            mVelocityTracker!!.clear()
        }
        stopNestedScroll()
    }

    private fun cancelTouch(){
        resetTouch()
        setScrollState(SCROLL_STATE_IDLE)
    }

    /**
     * Reacts only when the lifted pointer is the tracked one. It then follows index 1 if index 0
     * lifted, otherwise index 0. Adding 0.5 before toInt rounds positive coordinates, so 10.6
     * becomes 11 and both the last and initial positions restart there.
     */
    private fun onPointerUp(e: MotionEvent) {
        val actionIndex = e.actionIndex
        if (e.getPointerId(actionIndex) == mScrollPointerId) {
            // Pick a new pointer to pick up the slack.
            val newIndex = if (actionIndex == 0) 1 else 0
            mScrollPointerId = e.getPointerId(newIndex)
            mLastTouchX = (e.getX(newIndex) + 0.5f).toInt()
            mInitialTouchX = mLastTouchX
            mLastTouchY = (e.getY(newIndex) + 0.5f).toInt()
            mInitialTouchY = mLastTouchY
        }
    }


    /**
     * Creates the helper lazily and returns the same instance after that. Every override below
     * relies on it being non-null through !!.
     */
    private fun getNestedScrollingHelper(): NestedScrollingChildHelper? {
        if (mChildHelper == null) {
            mChildHelper = NestedScrollingChildHelper(this)
        }
        return mChildHelper
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        getNestedScrollingHelper()!!.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return getNestedScrollingHelper()!!.isNestedScrollingEnabled
    }

    /**
     * Returns true when some ancestor accepted the nested scroll on the given axes.
     */
    override fun startNestedScroll(axes: Int): Boolean {
        return getNestedScrollingHelper()!!.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        getNestedScrollingHelper()!!.stopNestedScroll()
    }

    override fun hasNestedScrollingParent(): Boolean {
        return getNestedScrollingHelper()!!.hasNestedScrollingParent()
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int,
        dyUnconsumed: Int, offsetInWindow: IntArray?
    ): Boolean {
        return getNestedScrollingHelper()!!.dispatchNestedScroll(
            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow
        )
    }

    /**
     * The helper fills consumed with how much the parent took and offsetInWindow with how far this
     * view moved in the window.
     */
    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        return getNestedScrollingHelper()!!.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return getNestedScrollingHelper()!!.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return getNestedScrollingHelper()!!.dispatchNestedPreFling(velocityX, velocityY)
    }

    /**
     * These overloads take a nested scroll type, such as ViewCompat.TYPE_TOUCH or TYPE_NON_TOUCH,
     * and pass it to the helper; the overloads without a type act as touch scrolls.
     */
    fun hasNestedScrollingParent(type: Int): Boolean {
        return getNestedScrollingHelper()!!.hasNestedScrollingParent(type)
    }

    fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
        offsetInWindow: IntArray?, type: Int
    ): Boolean {
        return getNestedScrollingHelper()!!.dispatchNestedScroll(
            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
            offsetInWindow, type
        )
    }

    fun dispatchNestedPreScroll(
        dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?,
        type: Int
    ): Boolean {
        return getNestedScrollingHelper()!!.dispatchNestedPreScroll(
            dx, dy, consumed, offsetInWindow,
            type
        )
    }

    fun startNestedScroll(axes: Int, type: Int): Boolean {
        return getNestedScrollingHelper()!!.startNestedScroll(axes, type)
    }

    fun stopNestedScroll(type: Int) {
        getNestedScrollingHelper()!!.stopNestedScroll(type)
    }
}
