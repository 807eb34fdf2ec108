/*
 * Returns every input unchanged: each transform overload and filter hands back its argument as is,
 * null included, so this works as a no-op ImageTransformer.
 */
package app.image.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.File

/**
 * Declared open, so a subclass can override only the overloads it needs and keep pass-through
 * behavior for the rest.
 */
open class IdentityTransform: ImageTransformer {
    override fun transform(bitmap: Bitmap?): Bitmap? {
        return bitmap
    }

    override fun transform(drawable: Drawable?): Drawable? {
        return drawable
    }

    override fun transform(uri: Uri?): Uri? {
        return uri
    }

    override fun transform(file: File?): File? {
        return file
    }

    override fun transform(id: Int?): Int? {
        return id
    }

    override fun transform(model: Any?): Any? {
        return model
    }

    override fun transform(bytes: ByteArray?): ByteArray? {
        return bytes
    }

    override fun filter(string: String?): String? {
        return string
    }

}
