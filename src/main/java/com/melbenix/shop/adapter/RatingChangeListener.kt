/*
 * Writes the RatingBar's mark into the bean, rounded to a whole star, so 3.5 becomes 4.
 */
package com.melbenix.shop.adapter

import com.melbenix.shop.bean.AddAppraisalBean
import com.melbenix.shop.view.RatingBar
import kotlin.math.roundToInt

class RatingChangeListener(
    private val bean: AddAppraisalBean
) : RatingBar.OnStarChangeListener {
    override fun onStarChanged(mark: Float) {
        bean.rating = mark.roundToInt()
    }
}
