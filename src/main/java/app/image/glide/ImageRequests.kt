/*
 * Builds Glide requests that pick up shared settings from ImageConfig. A companion with() call
 * binds a new instance to a context, activity, fragment or view. A load overload can then rewrite
 * the source through ImageConfig.transformer, and it attaches the placeholder, fallback and error
 * drawables whose ids are positive. The as* methods wrap typed requests in ImageLoader and apply
 * none of those settings. ImageConfig is read on every call, so a change to it affects only
 * requests built after that change.
 */
package app.image.glide

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.CheckResult
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.load.resource.gif.GifDrawable
import java.io.File
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so instances come only from the companion with() factories, and
 * those factories set glide before any method reads it.
 */
class ImageRequests private constructor() {

    /**
     * Assigned once by the factory that created this instance; reading it before assignment would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var glide: GlideRequests

    /**
     * Unlike load, this wraps a bare typed request in ImageLoader: no transformer, placeholder,
     * fallback or error resource is applied here.
     */
    @CheckResult
    fun asBitmap(): ImageLoader<Bitmap> {
        return ImageLoader(glide.asBitmap())
    }

    @CheckResult
    fun asDrawable(): ImageLoader<Drawable> {
        return ImageLoader(glide.asDrawable())
    }

    @CheckResult
    fun asGif(): ImageLoader<GifDrawable> {
        return ImageLoader(glide.asGif())
    }

    /**
     * The enabled default is evaluated on each call, so a change to ImageConfig.enabled takes
     * effect at once. Passing false skips the transformer but still applies the resource defaults.
     * JvmOverloads also gives Java callers a one-argument version.
     */
    @CheckResult
    @JvmOverloads
    fun load(bitmap: Bitmap?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedBitmap: Bitmap? = bitmap
        // Run the source through the configured transformer, if any
        if (ImageConfig.transformer != null && enabled) {
            transformedBitmap = ImageConfig.transformer?.transform(transformedBitmap)
        }
        // A null source, from the caller or from the transformer, still reaches Glide, which then
        // shows the fallback drawable set below, or the error drawable if no fallback is set.
        val builder = glide.load(transformedBitmap)
        // An id of 0 or less counts as unset: for example, placeholderRes = 0 adds no placeholder,
        // while any positive id is passed to Glide unchanged.
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        // Returned unstarted; the caller must finish it, for example with into(), and @CheckResult
        // flags a call whose result is ignored.
        return builder
    }

    @CheckResult
    @JvmOverloads
    fun load(drawable: Drawable?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedDrawable: Drawable? = drawable
        if (ImageConfig.transformer != null && enabled) {
            transformedDrawable = ImageConfig.transformer?.transform(transformedDrawable)
        }
        val builder = glide.load(transformedDrawable)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    /**
     * Strings go through filter rather than transform, so a transformer handles string sources
     * apart from its other overloads.
     */
    @CheckResult
    @JvmOverloads
    fun load(string: String?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedString: String? = string
        if (ImageConfig.transformer != null && enabled) {
            transformedString = ImageConfig.transformer?.filter(transformedString)
        }
        val builder = glide.load(transformedString)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    @CheckResult
    @JvmOverloads
    fun load(uri: Uri?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedUri: Uri? = uri
        if (ImageConfig.transformer != null && enabled) {
            transformedUri = ImageConfig.transformer?.transform(transformedUri)
        }
        val builder = glide.load(transformedUri)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    @CheckResult
    @JvmOverloads
    fun load(file: File?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedFile: File? = file
        if (ImageConfig.transformer != null && enabled) {
            transformedFile = ImageConfig.transformer?.transform(transformedFile)
        }
        val builder = glide.load(transformedFile)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    /**
     * The transformer may swap the resource id or return null before Glide resolves it.
     */
    @CheckResult
    @JvmOverloads
    fun load(@RawRes @DrawableRes id: Int?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedId: Int? = id
        if (ImageConfig.transformer != null && enabled) {
            transformedId = ImageConfig.transformer?.transform(transformedId)
        }
        val builder = glide.load(transformedId)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    @CheckResult
    @JvmOverloads
    fun load(bytes: ByteArray?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedBytes: ByteArray? = bytes
        if (ImageConfig.transformer != null && enabled) {
            transformedBytes = ImageConfig.transformer?.transform(transformedBytes)
        }
        val builder = glide.load(transformedBytes)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    /**
     * Catch-all for other models. Overloads are chosen by static type, so a String held in an Any
     * variable lands here and goes through transform, not filter.
     */
    @CheckResult
    @JvmOverloads
    fun load(model: Any?, enabled: Boolean = ImageConfig.enabled): GlideRequest<Drawable> {
        var transformedModel: Any? = model
        if (ImageConfig.transformer != null && enabled) {
            transformedModel = ImageConfig.transformer?.transform(transformedModel)
        }
        val builder = glide.load(transformedModel)
        if (ImageConfig.placeholderRes > 0) {
            builder.placeholder(ImageConfig.placeholderRes)
        }
        if (ImageConfig.fallbackRes > 0) {
            builder.fallback(ImageConfig.fallbackRes)
        }
        if (ImageConfig.errorRes > 0) {
            builder.error(ImageConfig.errorRes)
        }
        return builder
    }

    companion object {
        /**
         * Each factory builds a new ImageRequests around GlideApp.with for the given owner, so no
         * instance is shared, and the owner sets the scope of the underlying Glide request
         * manager.
         */
        @JvmStatic
        fun with(context: Context): ImageRequests {
            val factory = ImageRequests()
            factory.glide = GlideApp.with(context)
            return factory
        }

        @JvmStatic
        fun with(activity: Activity): ImageRequests {
            val factory = ImageRequests()
            factory.glide = GlideApp.with(activity)
            return factory
        }

        @JvmStatic
        fun with(activity: FragmentActivity): ImageRequests {
            val factory = ImageRequests()
            factory.glide = GlideApp.with(activity)
            return factory
        }

        @JvmStatic
        fun with(fragment: Fragment): ImageRequests {
            val factory = ImageRequests()
            factory.glide = GlideApp.with(fragment)
            return factory
        }

        /**
         * The view version follows the same pattern; the overloads differ only in the argument
         * passed to GlideApp.with.
         */
        @JvmStatic
        fun with(view: View): ImageRequests {
            val factory = ImageRequests()
            factory.glide = GlideApp.with(view)
            return factory
        }
    }
}
