package app.network

import androidx.annotation.StringRes
import com.melbenix.shop.R

/**
 * Why a request failed before a response envelope arrived; messageRes is the text the observers show.
 */
enum class NetworkError(@StringRes val messageRes: Int) {
    BAD_NETWORK(R.string.network_bad_network),
    CONNECT_ERROR(R.string.network_connect_error),
    CONNECT_TIMEOUT(R.string.network_connect_timeout),
    PARSE_ERROR(R.string.network_parse_error),
    UNKNOWN_ERROR(R.string.network_unknown_error)
}
