package com.melbenix.shop.base

import java.io.Serializable

/**
 * Common superclass of the app's data types. A response whose data carries a non-empty [token]
 * replaces the stored login token (see DefObserver).
 */
open class Base : Serializable {
    var token: String? = null
}
