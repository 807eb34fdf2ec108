package com.six.network

/**
 * A request the server answered with an error.
 */
class ApiException(message: String?) : RuntimeException(message)
