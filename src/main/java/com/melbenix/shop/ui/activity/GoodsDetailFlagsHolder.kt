/*
 * Passes the created and preSaleBuy flags straight to BaseFlagsHolder.
 */
package com.melbenix.shop.ui.activity

import app.library.base.widget.flags.BaseFlagsHolder

class GoodsDetailFlagsHolder(created: Boolean, preSaleBuy: Boolean) : BaseFlagsHolder(created, preSaleBuy)
