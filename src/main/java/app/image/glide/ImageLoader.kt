/*
 * Wraps a Glide RequestBuilder and offers one load overload per model type. Each overload may
 * first pass the model through ImageConfig.transformer, using filter for strings and transform for
 * the rest. It then loads the model into the wrapped builder and attaches whichever placeholder,
 * fallback and error ids in ImageConfig are positive. All settings are read from ImageConfig at
 * call time. The returned builder is not yet started: callers still add options and call into, and
 * CheckResult flags a call whose result is dropped.
 */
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
 * T is the resource type the wrapped builder decodes to, such as Drawable or Bitmap.
 */
class ImageLoader<T: Any>(glide: RequestBuilder<T>) {

    /**
     * This is public and mutable, so a caller can replace the builder that later loads start from.
     */
    var requestBuilder = glide

    @CheckResult
    @JvmOverloads
    fun load(url: String?, transform: Boolean = ImageConfig.enabled): RequestBuilder<T> {
        // Apply transformer if needed for url: filter if needed
        var transformedUrl = url
        // The url is rewritten only when a transformer is set and transform is true. Otherwise it
        // passes through unchanged, and filter may also turn it into null.
        if (ImageConfig.transformer != null && transform) {
            transformedUrl = ImageConfig.transformer?.filter(url)
        }
        // A null model here makes Glide show the fallback drawable if one is set, else the error
        // drawable.
        val glide = requestBuilder.load(transformedUrl)
        // An id of 0 or below counts as unset and is skipped, so whatever option requestBuilder
        // already carries for that slot stays. For example, with placeholderRes 0 and errorRes 5,
        // only error(5) is added.
        if (ImageConfig.placeholderRes > 0) {
            glide.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            glide.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            glide.error(ImageConfig.errorRes)
        }
        // The builder goes back unstarted, so the caller may still override any of these three
        // drawables.
        return glide
    }

    @CheckResult
    @JvmOverloads
    fun load(bitmap: Bitmap?, transform: Boolean = ImageConfig.enabled): RequestBuilder<T> {
        // Apply transformer if needed for bitmap
        var transformedBitmap = bitmap
        // The same transformer serves every overload, and Kotlin picks its transform method by the
        // static type of the argument, here Bitmap.
        if (ImageConfig.transformer != null && transform) {
            transformedBitmap = ImageConfig.transformer?.transform(bitmap)
        }
        val glide = requestBuilder.load(transformedBitmap)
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
        var transformedDrawable = drawable
        if (ImageConfig.transformer != null && transform) {
            // The Drawable goes through transform(Drawable?), whose result may be null.
            transformedDrawable = ImageConfig.transformer?.transform(drawable)
        }
        val glide = requestBuilder.load(transformedDrawable)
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
        var transformedUrl = url
        if (ImageConfig.transformer != null && transform) {
            // Uri models go through transform, not filter, so a url passed as a Uri skips the
            // string filter.
            transformedUrl =  ImageConfig.transformer?.transform(url)
        }
        val glide = requestBuilder.load(transformedUrl)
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
        var transformedFile = file
        if (ImageConfig.transformer != null && transform) {
            // File models take the same route, with transform(File?) able to swap or null out the
            // file.
            transformedFile = ImageConfig.transformer?.transform(file)
        }
        val glide = requestBuilder.load(transformedFile)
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
            @AnyRes @DrawableRes
            resourceId: Int?, transform: Boolean = ImageConfig.enabled
    ): RequestBuilder<T> {
        // The resource id is a nullable boxed Int, so the transformer may map one drawable id to
        // another or return null.
        var transformedId = resourceId
        if (ImageConfig.transformer != null && transform) {
            transformedId =  ImageConfig.transformer?.transform(resourceId)
        }
        // Glide treats an Int model as an Android resource id.
        val glide = requestBuilder.load(transformedId)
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
        var transformedModel = model
        if (ImageConfig.transformer != null && transform) {
            // A byte array model is raw encoded image data, and the transformer may replace the
            // whole array.
            transformedModel =  ImageConfig.transformer?.transform(model)
        }
        val glide = requestBuilder.load(transformedModel)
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
     * This is the catch-all for models with no typed overload. A value statically typed as String,
     * Uri or another listed type resolves to its own overload instead.
     */
    @CheckResult
    @JvmOverloads
    fun load(
            model: Any?, transform: Boolean = ImageConfig.enabled
    ): RequestBuilder<T> {
        var transformedModel = model
        if (ImageConfig.transformer != null && transform) {
            // This calls transform(Any?), so, for example, a String held in an Any variable is not
            // passed to filter.
            transformedModel =  ImageConfig.transformer?.transform(model)
        }
        val glide = requestBuilder.load(transformedModel)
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
