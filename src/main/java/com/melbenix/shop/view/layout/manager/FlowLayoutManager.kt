/*
 * onLayoutChildren places every item in one pass, wrapping rows and recording contentHeight.
 * scrollVerticallyBy keeps scrollOffset between 0 and contentHeight minus height and shifts the
 * attached children by the same amount. All items stay attached, so scrolling moves views and
 * never recycles them.
 */
package com.melbenix.shop.view.layout.manager

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the items out in rows, starting a new row when the next item no longer fits; rows scroll
 * vertically. With reverseLayout the rows fill from the right.
 */
class FlowLayoutManager(context: Context, private val reverseLayout: Boolean) : RecyclerView.LayoutManager() {

    /**
     * How far the content is scrolled up; 0 is the top.
     */
    private var scrollOffset = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Every pass scraps all views and lays out the whole list again.
        detachAndScrapAttachedViews(recycler)
        if (itemCount == 0) {
            scrollOffset = 0
            contentHeight = 0
            return
        }
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val lp = view.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin
            val h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin
            // Wraps only when the row already holds something, so an item wider than the row gets
            // a row of its own. For example, with right at 300, x=250 and w=80, 330 is past 300
            // and the item starts a new row.
            if (x + w > right && x > paddingLeft) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            // Mirrors x inside the row: the first item, 80 wide with right at 300, gets left 220.
            val left = if (reverseLayout) right - (x - paddingLeft) - w else x
            // Placed at the current scroll offset, so a relayout keeps the scroll position.
            layoutDecoratedWithMargins(view, left, y - scrollOffset, left + w, y - scrollOffset + h)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
        contentHeight = y + rowHeight + paddingBottom
        val maxOffset = maxOf(0, contentHeight - height)
        // If the content shrank, pulls back within range: an offset of 500 with a maximum of 300
        // moves the children down by 200.
        if (scrollOffset > maxOffset) {
            offsetChildrenVertical(scrollOffset - maxOffset)
            scrollOffset = maxOffset
        }
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val maxOffset = maxOf(0, contentHeight - height)
        // Clamps the scroll: an offset of 280 with a maximum of 300 and dy 50 consumes 20.
        // Returning less than dy tells RecyclerView the edge was hit.
        val consumed = (scrollOffset + dy).coerceIn(0, maxOffset) - scrollOffset
        scrollOffset += consumed
        offsetChildrenVertical(-consumed)
        return consumed
    }
}
