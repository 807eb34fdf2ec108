/*
 * Adapts a lambda into a MultiTypeDelegate: each item's type is the lambda's result.
 */
package com.melbenix.shop.base

import com.chad.library.adapter.base.util.MultiTypeDelegate

class ItemTypeDelegate<T> constructor(private val delegate : (T) -> Int) : MultiTypeDelegate<T>() {
    override fun getItemType(t: T): Int {
        return delegate(t)
    }
}
