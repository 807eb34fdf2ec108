/*
 * Draws five stars as paths, filling them by starMark, and measures 20dp per star. With a listener
 * set, touches become whole marks. setStarMark clamps the mark and redraws. onDraw rebuilds one
 * shared path for each star. onTouchEvent maps the touch x to a star cell.
 */
package com.melbenix.shop.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Five stars, the first starMark of them filled. With a listener set, a touch picks the mark.
 */
class RatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnStarChangeListener {
        fun onStarChanged(mark: Float)
    }

    /**
     * Measure, draw and touch all divide the width by this count.
     */
    private val starCount = 5
    private var starMark = 0f
    private var listener: OnStarChangeListener? = null
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F18D00") }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#DDDDDD") }
    /**
     * One path reused for every star; buildStar resets it each time.
     */
    private val star = Path()

    fun setStarMark(mark: Float) {
        // Clamps to 0..5, so 7 becomes 5 and -1 becomes 0.
        starMark = mark.coerceIn(0f, starCount.toFloat())
        invalidate()
    }

    fun getStarMark(): Float = starMark

    fun setOnStarChangeListener(listener: OnStarChangeListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Wants 20dp per star across and one star high, plus padding; resolveSize lets an exact or
        // at-most spec override this.
        val size = (20 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            resolveSize(size * starCount + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(size + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = (width - paddingLeft - paddingRight) / starCount.toFloat()
        // The radius is 90% of half the smaller of the cell width and the content height, so each
        // star fits its cell with a margin.
        val radius = min(cell, (height - paddingTop - paddingBottom).toFloat()) / 2 * 0.9f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until starCount) {
            val cx = paddingLeft + cell * i + cell / 2
            buildStar(cx, cy, radius)
            // A fractional mark rounds up: 2.3 gives ceil 3, filling stars 0, 1 and 2; there are
            // no half stars.
            canvas.drawPath(star, if (i < ceil(starMark.toDouble())) fillPaint else emptyPaint)
        }
    }

    private fun buildStar(cx: Float, cy: Float, radius: Float) {
        star.reset()
        for (i in 0 until 10) {
            // Ten points alternate between the outer radius and an inner radius of 0.45 times it.
            val r = if (i % 2 == 0) radius else radius * 0.45f
            // The points are 36° apart, starting at -90° so the first point is straight up.
            val angle = Math.PI / 5 * i - Math.PI / 2
            val x = cx + (r * cos(angle)).toFloat()
            val y = cy + (r * sin(angle)).toFloat()
            if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a listener, touches go to View's default handling and the bar cannot be changed
        // by touch.
        val l = listener ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val cell = (width - paddingLeft - paddingRight) / starCount.toFloat()
            // With width 200 and no padding, each cell is 40 wide; x=50 gives 1.25, which rounds
            // up to 2. x at or left of the padding clamps to 1, so a touch never sets 0.
            val mark = ceil(((event.x - paddingLeft) / cell).toDouble()).toFloat().coerceIn(1f, starCount.toFloat())
            // The listener fires only on a change, so moving within the same star does not repeat
            // it.
            if (mark != starMark) {
                setStarMark(mark)
                l.onStarChanged(mark)
            }
        }
        // Consumes every event, including DOWN, so the later MOVE events keep arriving.
        return true
    }
}
