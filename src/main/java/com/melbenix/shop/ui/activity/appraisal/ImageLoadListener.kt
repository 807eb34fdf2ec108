/*
 * Glide request listener that puts a loaded bitmap straight into its PhotoView. Failures return
 * false, leaving them to Glide's default handling.
 */
package com.melbenix.shop.ui.activity.appraisal

import android.graphics.Bitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import uk.co.senab.photoview.PhotoView

class ImageLoadListener(val imageView: PhotoView): RequestListener<Bitmap> {
    override fun onLoadFailed(exception: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean =
        false

    override fun onResourceReady(
        bitmap: Bitmap?,
        model: Any,
        target: Target<Bitmap>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        bitmap?.let {
            imageView.setImageBitmap(bitmap)
            // Returning true tells Glide the resource was handled, so the target is not set again;
            // a null bitmap returns false instead.
            return true
        }
        return false
    }
}
