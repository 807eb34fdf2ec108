package com.melbenix.shop.network

import com.melbenix.shop.base.Base

/**
 * One page of a paged list; currentPage is 1-based.
 */
class PageListBean<T>(
    var list: List<T>? = null,
    var currentPage: Int? = null,
    var pageSize: Int? = null,
    var total: Int? = null,
    var totalPage: Int? = null
) : Base() {
    fun hasNext(): Boolean {
        return (currentPage ?: 0) < (totalPage ?: 0)
    }
}
