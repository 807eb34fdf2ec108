package app.image.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.AnyRes
import androidx.annotation.CheckResult
import androidx.annotation.DrawableRes
import com.bumptech.glide.RequestBuilder
import java.io.File

/**
 * Each load sets the model on requestBuilder, then adds the ImageConfig placeholder, fallback and
 * error images when they are set.
 */
class ImageLoader<T: Any>(glide: RequestBuilder<T>) {

    /**
     * This is reassignable, so later loads use whichever builder is set at the time.
     */
    var requestBuilder = glide

    /**
     * The transform default is read from ImageConfig.enabled on each call. Strings go through
     * filter, not transform.
     */
    @CheckResult
    @JvmOverloads
    fun load(url: String?, transform: Boolean = ImageConfig.enabled): RequestBuilder<T> {
        // Apply transformer if needed for url: filter if needed
        var url = url
        if (ImageConfig.transformer != null && transform) {
            url = ImageConfig.transformer?.filter(url)
        }
        // The placeholder, fallback and error calls below discard their return values. They only
        // take effect if they change glide itself.
        val glide = requestBuilder.load(url)
        // Only positive ids are applied. 0 leaves whatever the builder already had.
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    @CheckResult
    @JvmOverloads
    fun load(bitmap: Bitmap?, transform: Boolean = ImageConfig.enabled): RequestBuilder<T> {
        // Apply transformer if needed for bitmap
        var bitmap = bitmap
        if (ImageConfig.transformer != null && transform) {
            bitmap = ImageConfig.transformer?.transform(bitmap)
        }
        val glide = requestBuilder.load(bitmap)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    @CheckResult
    @JvmOverloads
    fun load(drawable: Drawable?, transform: Boolean = ImageConfig.enabled): RequestBuilder<T> {
        // Apply transformer if needed for drawable
        var bitmap = drawable
        if (ImageConfig.transformer != null && transform) {
            // The transformer receives the original drawable argument.
            bitmap = ImageConfig.transformer?.transform(drawable)
        }
        val glide = requestBuilder.load(bitmap)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    @CheckResult
    @JvmOverloads
    fun load(url: Uri?, transform: Boolean = ImageConfig.enabled): RequestBuilder<T> {
        // Apply transformer if needed for uri
        var url = url
        if (ImageConfig.transformer != null && transform) {
            url =  ImageConfig.transformer?.transform(url)
        }
        val glide = requestBuilder.load(url)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    @CheckResult
    @JvmOverloads
    fun load(
            file: File?,
            transform: Boolean = ImageConfig.enabled
    ): RequestBuilder<T> {
        var file = file
        if (ImageConfig.transformer != null && transform) {
            file = ImageConfig.transformer?.transform(file)
        }
        val glide = requestBuilder.load(file)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    /**
     * A null id is still passed to the transformer, and a null result becomes a null model for
     * Glide.
     */
    @CheckResult
    @JvmOverloads
    fun load(
            @AnyRes @DrawableRes
            resourceId: Int?, transform: Boolean = ImageConfig.enabled
    ): RequestBuilder<T> {
        var resourceId = resourceId
        if (ImageConfig.transformer != null && transform) {
            resourceId =  ImageConfig.transformer?.transform(resourceId)
        }
        val glide = requestBuilder.load(resourceId)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    @CheckResult
    @JvmOverloads
    fun load(
            model: ByteArray?,
            transform: Boolean = ImageConfig.enabled
    ): RequestBuilder<T> {
        var model = model
        if (ImageConfig.transformer != null && transform) {
            model =  ImageConfig.transformer?.transform(model)
        }
        val glide = requestBuilder.load(model)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }

    /**
     * Overloads are chosen from the static type, so a File typed as Any? comes here. It then gets
     * transform(Any?) rather than the File hook.
     */
    @CheckResult
    @JvmOverloads
    fun load(
            model: Any?, transform: Boolean = ImageConfig.enabled
    ): RequestBuilder<T> {
        var model = model
        if (ImageConfig.transformer != null && transform) {
            model =  ImageConfig.transformer?.transform(model)
        }
        val glide = requestBuilder.load(model)
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        return glide
    }
}
