/*
 * Lists, in order, the buttons each SKU popup mode shows. For example, MODE_GROUP gives BUY_ALONE
 * then OPEN_GROUP.
 */
package app.purchase.map

enum class SkuMode(val buttons: Array<SkuButtonType>) {
    MODE_NORMAL(arrayOf(SkuButtonType.ADD_TO_CART, SkuButtonType.BUY_NOW)),
    MODE_RUSH(arrayOf(SkuButtonType.BUY_NOW)),
    MODE_GROUP(arrayOf(SkuButtonType.BUY_ALONE, SkuButtonType.OPEN_GROUP)),
    MODE_BUY_ALONE(arrayOf(SkuButtonType.BUY_ALONE)),
    MODE_OPEN_GROUP(arrayOf(SkuButtonType.OPEN_GROUP)),
    MODE_JOIN_GROUP(arrayOf(SkuButtonType.JOIN_GROUP))
}
