/*
 * Defines the hook for rewriting a model before Glide loads it: one transform per model type and
 * filter for string urls. ImageLoader calls only the matching method, and only when transforming
 * is on.
 */
package app.image.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.AnyRes
import androidx.annotation.DrawableRes
import java.io.File

interface ImageTransformer {

    fun transform(@AnyRes @DrawableRes resourceId: Int?): Int?

    fun transform(bitmap: Bitmap?): Bitmap?

    fun transform(drawable: Drawable?): Drawable?

    fun transform(uri: Uri?): Uri?

    fun transform(file: File?): File?

    fun transform(model: Any?): Any?

    fun transform(model: ByteArray?): ByteArray?

    fun filter(url: String?): String?
}
