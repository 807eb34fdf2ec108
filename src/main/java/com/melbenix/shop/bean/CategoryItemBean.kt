/*
 * A category tree node; children defaults to null, not an empty list.
 */
package com.melbenix.shop.bean

data class CategoryItemBean(
  var children: List<CategoryItemBean>? = null
) : BaseCategoryBean() {
}
