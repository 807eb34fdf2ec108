package app.toast

import android.util.Log

/**
 * The app's one logger (android.util.Log under the tag "LogUtils"). Debug lines are written only
 * when init enabled them; error lines also when errors were asked for on their own.
 */
object LogUtils {
    private const val TAG = "LogUtils"
    private var debug = false
    private var error = true

    @JvmStatic
    fun init(debug: Boolean, error: Boolean) {
        this.debug = debug
        this.error = error
    }

    @JvmStatic
    fun d(msg: String?) {
        if (debug) Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun e(msg: String?) {
        if (debug || error) Log.e(TAG, msg.toString())
    }

    @JvmStatic
    fun json(json: String?) {
        d(json)
    }

    @JvmStatic
    fun log(tag: String, msg: String?) {
        if (debug) Log.d(tag, msg.toString())
    }
}
