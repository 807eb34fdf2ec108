/*
 * Wraps BaseQuickAdapter so callers can pass Kotlin lambdas. Click handlers receive the adapter,
 * the clicked row's item, the view and the position, and the view-type function is wrapped into a
 * MultiTypeDelegate. remove(item) turns an item into an index for the library's positional
 * removal.
 */
package com.melbenix.shop.base

import android.view.View
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate

/**
 * The plain twin of BaseCountDownRecyclerAdapter: a BaseQuickAdapter with lambda click handlers
 * and a lambda view-type delegate.
 */
abstract class BaseRecyclerAdapter<T> : BaseQuickAdapter<T, BaseViewHolder> {
    constructor(@LayoutRes layoutResId: Int) : super(layoutResId)
    constructor(data: List<T>?) : super(data)
    constructor(@LayoutRes layoutResId: Int, data: List<T>?) : super(layoutResId, data)

    fun doOnChildItemClick(action: (BaseRecyclerAdapter<T>, T, View, Int) -> Unit) {
        // The !! passes a non-null item to the action, so a position whose item is null throws
        // here.
        setOnItemChildClickListener { _, view, position ->
            action(this@BaseRecyclerAdapter, getItem(position)!!, view, position)
        }
    }

    fun doOnItemClick(action: (BaseRecyclerAdapter<T>, T, View, Int) -> Unit) {
        setOnItemClickListener { _, view, position ->
            action(this@BaseRecyclerAdapter, getItem(position)!!, view, position)
        }
    }

    fun setMultiTypeDelegate(delegate: (T) -> Int): MultiTypeDelegate<T> {
        val typeDelegate = ItemTypeDelegate(delegate)
        // Passing the wrapper object selects the library's own setter rather than this lambda
        // overload. The wrapper is returned so callers can configure it further.
        setMultiTypeDelegate(typeDelegate)
        return typeDelegate
    }

    /**
     * Removes the item if it is in the list.
     */
    fun remove(item: T) {
        // indexOf compares by equals and finds the first match. A missing item gives -1, and
        // nothing is removed.
        val index = data.indexOf(item)
        if (index >= 0) {
            remove(index)
        }
    }
}
