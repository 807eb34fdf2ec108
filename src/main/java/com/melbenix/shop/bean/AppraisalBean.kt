/*
 * One review of a goods item: the reviewer, the review's time, spec, text, score and images.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 商品评价
 */
class AppraisalBean(
    var memberName: String? = null,
    var memberAvatar: String? = null,
    var createdTime: String? = null,
    var specName: String? = null,
    var content: String? = null,
    var score: Int? = null,
    var images: List<String>? = null
) : Base() {
    /**
     * Returns a new ArrayList copy of images, or null when images is null.
     */
    fun listImageUrls(): ArrayList<String>? {
        return images?.let { ArrayList(it) }
    }
}
