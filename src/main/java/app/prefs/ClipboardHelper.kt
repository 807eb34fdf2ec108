/*
 * Puts non-empty text on the system clipboard as a plain-text clip through the application context
 * from AppInfo. Null or empty text leaves the clipboard as it was.
 */
package app.prefs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.toast.AppInfo

object ClipboardHelper {

    fun copyToClipboard(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        val clipboard = AppInfo.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val data = ClipData.newPlainText("app", text)

        clipboard.primaryClip = data
    }

}
