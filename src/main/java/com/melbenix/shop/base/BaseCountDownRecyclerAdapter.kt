/*
 * Gives each bound row of a BaseQuickAdapter its own CountDownTimer. Before a holder is rebound,
 * its old timer is cancelled and removed; after binding, any new timer is stored in a map keyed by
 * layout position. The adapter observes the owner's lifecycle and cancels every stored timer on
 * ON_DESTROY.
 */
package com.melbenix.shop.base

import android.os.CountDownTimer
import android.util.SparseArray
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.util.forEach
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.util.MultiTypeDelegate

/**
 * 基于BaseQuickAdapter的适配器，简化各种View单击事件的封装
 * 并且带入了生命周期监听，在onDestroy时会使所有Timer停止
 * 支持CountDown倒计时
 */
abstract class BaseCountDownRecyclerAdapter<T> : BaseQuickAdapter<T, CountDownViewHolder>, LifecycleObserver {
    /**
     * Each constructor registers the adapter on the owner's lifecycle; without this,
     * cancelAllTimers would never run.
     */
    constructor(owner: LifecycleOwner, @LayoutRes layoutResId: Int) : super(layoutResId) { initObserver(owner) }
    constructor(owner: LifecycleOwner, data: List<T>?) : super(data) { initObserver(owner) }
    constructor(owner: LifecycleOwner, layoutResId: Int, data: List<T>?) : super(layoutResId, data) { initObserver(owner) }

    /**
     * A later put at the same position replaces the earlier entry.
     */
    private val countDownMap = SparseArray<CountDownTimer>()

    private fun initObserver(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun cancelAllTimers() {
        countDownMap.forEach { _, value ->
            value.cancel()
        }
    }

    /**
     * The item is looked up by the clicked position, so a null item throws here.
     */
    fun doOnChildItemClick(action: (BaseCountDownRecyclerAdapter<T>, T, View, Int) -> Unit) {
        setOnItemChildClickListener { _, view, position ->
            action(this@BaseCountDownRecyclerAdapter, getItem(position)!!, view, position)
        }
    }

    fun doOnItemClick(action: (BaseCountDownRecyclerAdapter<T>, T, View, Int) -> Unit) {
        setOnItemClickListener { _, view, position ->
            action(this@BaseCountDownRecyclerAdapter, getItem(position)!!, view, position)
        }
    }

    /**
     * Wraps the lambda in an ItemTypeDelegate, installs it and returns it.
     */
    fun setMultiTypeDelegate(delegate: (T) -> Int) : MultiTypeDelegate<T> {
        val typeDelegate = ItemTypeDelegate(delegate)
        setMultiTypeDelegate(typeDelegate)
        return typeDelegate
    }

    /**
     * The old timer is cancelled and cleared before super binds, so a recycled holder stops
     * ticking for its previous item.
     */
    override fun onBindViewHolder(holder: CountDownViewHolder, position: Int) {
        holder.countDownTimer?.let {
            // the map is keyed by position, so remove the entry by its index
            val index = countDownMap.indexOfValue(it)
            if (index >= 0) {
                countDownMap.removeAt(index)
            }
            it.cancel()
        }
        holder.countDownTimer = null
        super.onBindViewHolder(holder, position)
        // A timer assigned during super.onBindViewHolder is stored so cancelAllTimers can reach
        // it.
        holder.countDownTimer?.let {
            countDownMap.put(holder.layoutPosition, holder.countDownTimer)
        }
    }
}
