/*
 * Shows the user's favorite products with a swipe-to-delete row, an edit mode for choosing several
 * items and helpers that report what is checked. Checked and invalid flags are stored on each
 * FavoritesBean. The select-all and count helpers read those flags, while setEditMode and checkAll
 * write them and then redraw the list. Invalid products cannot be swiped and are skipped by
 * checkAll.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.chad.library.adapter.base.BaseViewHolder
import com.daimajia.swipe.SwipeLayout
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.FavoritesBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import app.prefs.setSelected
import app.prefs.FormatUtils
import app.image.glide.ImageRequests

class FavoritesAdapter : BaseRecyclerAdapter<FavoritesBean>(R.layout.item_favorites) {

    /**
     * Calls close(false, false) after the next layout, for rows bound before their SwipeLayout is laid
     * out.
     */
    private class SwipeCloseOnLayout internal constructor(
            private val swipeLayout: SwipeLayout
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // The listener removes itself first, so each one closes the row once and no listeners
            // pile up on recycled rows.
            view.removeOnLayoutChangeListener(this)
            swipeLayout.close(false, false)
        }
    }

    private var isEditMode = false

    /**
     * Joins the checked ids with a trailing comma: ids 3 and 7 give "3,7,". With nothing checked
     * the result is empty.
     */
    fun getCheckedProductIds(): String {
        val s = StringBuilder()
        for (e in data) {
            if (e.checked) {
                s.append(e.id).append(",")
            }
        }
        return s.toString()
    }

    fun getCheckedCount(): Int {
        var c = 0
        for (e in data) {
            if (e.checked) c += 1
        }
        return c
    }

    /**
     * Invalid items are ignored, so a non-empty list holding only invalid items counts as all
     * checked. An empty list never does.
     */
    fun isCheckAll(): Boolean {
        if (data.isEmpty()) return false

        for (e in data) {
            if (!e.invalid && !e.checked) {
                return false
            }
        }
        return true
    }

    fun isEditMode(): Boolean {
        return isEditMode
    }

    /**
     * Leaving edit mode clears checks without redrawing inside checkAll, since
     * notifyDataSetChanged follows anyway.
     */
    fun setEditMode(isEditMode: Boolean) {
        this.isEditMode = isEditMode
        if (!isEditMode) {
            checkAll(false, false)
        }
        notifyDataSetChanged()
    }

    /**
     * Invalid items keep whatever checked state they had.
     */
    fun checkAll(check: Boolean, notify: Boolean = true) {
        for (e in data) {
            if (!e.invalid) {
                e.checked = check
            }
        }
        if (notify) {
            notifyDataSetChanged()
        }
    }

    override fun convert(helper: BaseViewHolder, item: FavoritesBean) {
        // An invalid item keeps its price text but hides it while keeping its space, and shows the
        // invalid label instead. The check box is shown only in edit mode.
        helper.setText(R.id.tv_name, item.name)
                .setText(R.id.tv_price, FormatUtils.formatPrice(item.retailPrice))
                .setVisible(R.id.tv_price, !item.invalid)
                .setGone(R.id.tv_invalid, item.invalid)
                .setGone(R.id.iv_check, isEditMode)
                .setSelected(R.id.iv_check, item.checked)
                .addOnClickListener(R.id.iv_delete)
                .addOnClickListener(R.id.iv_check)


        val image = helper.getView<ImageView>(R.id.iv_pic)
        ImageRequests.with(image).load(item.image).into(image)

        val swipeLayout = helper.getView<SwipeLayout>(R.id.swipe_layout)
        // A recycled row may still be swiped open from the item it showed before, so each bind
        // closes it with no animation and no callbacks.
        swipeLayout.setSwipeEnabled(!item.invalid && !isEditMode)
        // Runs now if already laid out, otherwise after the next layout pass.
        if (ViewCompat.isLaidOut(swipeLayout) && !swipeLayout.isLayoutRequested) {
            swipeLayout.close(false, false)
        } else {
            swipeLayout.addOnLayoutChangeListener(SwipeCloseOnLayout(swipeLayout))
        }

        // In edit mode tapping the row body does nothing, leaving selection to the check box's
        // child click.
        val listener: (View) -> Unit = {
            if (!isEditMode) {
                GoodsDetailActivity.start(mContext, item.id)
            }
        }
        helper.getView<View>(R.id.view_click).setOnClickListener(listener)
    }
}
