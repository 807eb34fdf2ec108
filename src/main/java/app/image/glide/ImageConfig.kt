/*
 * Holds process-wide image defaults in one singleton: the placeholder, error and fallback drawable
 * ids, an optional transformer and an on/off switch for it. The fluent setters return the object
 * itself so calls can be chained. ImageLoader reads these fields on every load, so a change
 * applies to later loads only.
 */
package app.image.glide

import androidx.annotation.AnyRes
import androidx.annotation.DrawableRes

object ImageConfig {

    /**
     * 设置加载图错误的默认显示的图
     *
     * @deprecated 将废弃，使用 [placeholderRes(int)] [fallbackRes(int)] [errorRes(int)] 代替
     *
     * @param placeholderRes 占位图
     * @param errorRes       错误图
     * @param fallbackRes    fallback图
     */
    @JvmOverloads
    @JvmStatic
    @Deprecated("弃用", ReplaceWith(""), DeprecationLevel.WARNING)
    fun setResources(
            @DrawableRes placeholderRes: Int,
            @DrawableRes errorRes: Int = 0,
            @DrawableRes fallbackRes: Int = 0
    ) {
        // From Java, calling setResources with only a placeholder also resets error and fallback
        // to 0, which clears any earlier values.
        this.placeholderRes = placeholderRes
        this.errorRes = errorRes
        this.fallbackRes = fallbackRes
    }
    /**
     * 设置是否启动
     */
    @JvmStatic
    fun enabled(enabled: Boolean): ImageConfig {
        this.enabled =  enabled
        return this
    }
    /**
     * 绑定自定义转换类
     */
    @JvmStatic
    fun transformer(transformer: ImageTransformer?): ImageConfig {
        this.transformer = transformer
        return this
    }

    /**
     * 设置fallback图片
     */
    @JvmStatic
    fun fallbackRes(@AnyRes @DrawableRes fallbackRes: Int): ImageConfig {
        this.fallbackRes = fallbackRes
        return this
    }

    /**
     * 设置error图片
     */
    @JvmStatic
    fun errorRes(@AnyRes @DrawableRes errorRes: Int): ImageConfig {
        this.errorRes = errorRes
        return this
    }

    /**
     * 设置图片的占位图
     */
    @JvmStatic
    fun placeholderRes(@AnyRes @DrawableRes resourceId: Int): ImageConfig {
        this.placeholderRes = resourceId
        return this
    }

    /**
     * 0 means unset, because ImageLoader applies only ids greater than 0.
     */
    @JvmStatic
    @DrawableRes
    var placeholderRes: Int = 0

    @JvmStatic
    @DrawableRes
    var fallbackRes: Int = 0

    @JvmStatic
    @DrawableRes
    var errorRes: Int = 0

    @JvmStatic
    var transformer: ImageTransformer? = null

    /**
     * Each ImageLoader.load reads this as its default transform flag at call time.
     */
    @JvmStatic
    var enabled = true
}
