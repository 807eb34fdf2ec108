package app.library.base.widget.flags

/**
 * Holds the two state flags of a screen: whether it has been created and whether a pre-sale
 * purchase is in progress.
 */
open class BaseFlagsHolder(var created: Boolean, var preSaleBuy: Boolean)
