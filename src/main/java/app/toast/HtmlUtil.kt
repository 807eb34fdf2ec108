/*
 * Turns an HTML string into styled text, and returns null or an empty string unchanged.
 */
package app.toast

import android.os.Build
import android.text.Html

fun parseHtml(html: String?): CharSequence? {
    return if (html == null || html.isEmpty())
    {
        html
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
        // From Android N onward the flagged overload is used; older versions fall back to the
        // one-argument call.
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else
    {
        Html.fromHtml(html);
    }
}
