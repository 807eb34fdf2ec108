package com.melbenix.shop.ui.activity.appraisal

import android.graphics.Bitmap
import g.c.a.r.a
import g.c.a.r.p.q
import g.c.a.v.g_2
import g.c.a.v.l.p_2
import g.f.a.a.l_2

class ImageLoadListener(val imageView: l_2): g_2<Bitmap> {
    /**
     * A failure is never reported as handled.
     */
    override fun a(exception: q?, model: Any, target: p_2<Bitmap>, isFirstResource: Boolean): Boolean =
        false

    override fun a(
        bitmap: Bitmap?,
        model: Any,
        target: p_2<Bitmap>,
        dataSource: a,
        isFirstResource: Boolean
    ): Boolean {
        // A non-null bitmap is set on the view here and reported as handled with true.
        bitmap?.let {
            imageView.setImageBitmap(bitmap)
            return true
        }
        return false
    }
}
