package app.coupon

/**
 * An item that names its own text in a bottom sheet menu (BottomSheetMenuAdapter).
 */
interface MenuTextProvider {
    fun getMenuText(): CharSequence?
}
