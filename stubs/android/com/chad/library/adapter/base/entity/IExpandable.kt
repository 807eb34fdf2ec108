/** Replacement for BaseRecyclerViewAdapterHelper 2.x (not served): only the members this app calls. */
package com.chad.library.adapter.base.entity

/**
 * An item whose sub items the adapter inserts after it when expanded (level 0 is the top). Kotlin,
 * so that the app's Kotlin beans can implement it with properties.
 */
interface IExpandable<T> {
    var isExpanded: Boolean
    val subItems: List<T>?
    val level: Int
}
