package app.prefs

import androidx.annotation.IdRes
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Sets the selected state of the view with this id, for chaining like the holder's own setters.
 */
fun BaseViewHolder.setSelected(@IdRes id: Int, selected: Boolean): BaseViewHolder {
    getView<android.view.View>(id).isSelected = selected
    return this
}
