/*
 * Subclasses DefObserver with a null context, and lets its two failure hooks (thrown exceptions
 * and failed responses) reach the parent's handling only while AppInfo.isDebug is true. In other
 * builds both hooks return without doing anything.
 */
package app.network.observer

import app.network.NetworkError
import app.toast.AppInfo
import com.melbenix.shop.network.BaseResponse

abstract class GuardedObserver<T>(
    showLoading: Boolean = false, loadingText: CharSequence? = null
) : DefObserver<T>(null, showLoading, loadingText) {
    override fun onException(reason: NetworkError, t: Throwable) {
        //只有在debug下才使用父方法
        if (AppInfo.isDebug) {
            super.onException(reason, t)
        }
    }

    override fun handleFailure(resp: BaseResponse<T>) {
        //只有在debug下才使用父方法
        if (AppInfo.isDebug) {
            super.handleFailure(resp)
        }
    }
}
