/*
 * When cornerRadiusPx is above 0, clips the image to a rounded rectangle the size of the view.
 * When a border width is set, it then strokes a white border on top. Both steps reuse the same
 * bounds rect, and the border follows the same radius.
 */
package com.melbenix.shop.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose picture may have rounded corners (cornerRadiusPx) and a white border
 * (setBorderWidth).
 */
open class RatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * The setter redraws so that a new radius shows at once.
     */
    var cornerRadiusPx: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    private var borderWidth = 0f
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val clipPath = Path()
    private val bounds = RectF()

    fun setBorderWidth(width: Float) {
        borderWidth = width
        borderPaint.strokeWidth = width
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = cornerRadiusPx.toFloat()
        if (radius > 0) {
            bounds.set(0f, 0f, width.toFloat(), height.toFloat())
            clipPath.reset()
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW)
            canvas.save()
            // save and restore confine the clip to the image drawing; the border below is drawn
            // unclipped.
            canvas.clipPath(clipPath)
            super.onDraw(canvas)
            canvas.restore()
        } else {
            super.onDraw(canvas)
        }
        if (borderWidth > 0) {
            // The stroke is centred on the path, so it is inset by half its width to keep it fully
            // inside the view; width 4 gives an inset of 2. With radius 0, the border has square
            // corners.
            val half = borderWidth / 2
            bounds.set(half, half, width - half, height - half)
            canvas.drawRoundRect(bounds, radius, radius, borderPaint)
        }
    }
}
