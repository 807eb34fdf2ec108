/*
 * Closes a SwipeLayout without animation after its next layout pass, and removes itself first so
 * it runs only once per registration.
 */
package com.melbenix.shop.adapter

import android.view.View
import com.daimajia.swipe.SwipeLayout

class SwipeInitListener(val swipeLayout: SwipeLayout) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        view.removeOnLayoutChangeListener(this)
        swipeLayout.close(false, false)
    }

}
