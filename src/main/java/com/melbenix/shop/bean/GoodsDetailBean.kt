/*
 * The data of a goods detail page: the images, the specs and the default one, the price texts, the
 * parameters, the rush sale's state and countdown in milliseconds, group buying, the favorite
 * state and the share info.
 */
package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 商品详情
 */
class GoodsDetailBean(
    var name: String? = null,
    var desc: String? = null,
    var coverImage: String? = null,
    var images: List<String>? = null,
    var specs: MutableList<GoodsSkuBean>? = null,
    var defSku: GoodsSkuBean? = null,
    var countryName: String? = null,
    var countryLogo: String? = null,
    var sales: String? = null,
    var taxPrice: String? = null,
    var deliveryBrief: String? = null,
    var fareDesc: String? = null,
    var farePrice: String? = null,
    var parameterBrief: String? = null,
    var introduction: String? = null,
    var parameters: List<GoodsParameterBean>? = null,
    var isRushGoods: Boolean = false,
    var isInRushing: Boolean = false,
    var isInRushEnd: Boolean = false,
    var rushCountdownMillisecond: Long = 0L,
    var stockTotal: Int? = null,
    var isSaleOff: Boolean = false,
    var isGroupGoods: Boolean = false,
    var groupLimit: String? = null,
    var groups: List<GoodsGroupBean>? = null,
    var isFavorite: Boolean? = null,
    var shareInfo: ShareInfo? = null
) : Base() {
    /**
     * Returns the images list itself rather than a copy, unlike AppraisalBean.listImageUrls.
     */
    fun listImageUrls(): List<String>? {
        return images
    }

    /**
     * Likewise returns the parameters list itself, which may be null.
     */
    fun listGoodsParameter(): List<GoodsParameterBean>? {
        return parameters
    }
}
