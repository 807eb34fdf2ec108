/*
 * Provides top-level text formatters for HTML, dates, phone numbers and prices, plus an object
 * that wraps several of them as String-returning members. Each formatter returns null or empty
 * input unchanged or maps it to a fixed fallback. The date helpers parse with a source pattern and
 * return the input unchanged when parsing fails. They then reformat with the same SimpleDateFormat
 * by applying another pattern, so locale and time zone come from the default instance.
 */
package app.prefs

import android.os.Build
import android.text.Html
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * API 24 and later take the legacy mode flag; older versions use the one-argument overload.
 */
fun parseHtml(text: CharSequence?) = when {
    text.isNullOrEmpty() -> text
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY)
    else -> Html.fromHtml(text.toString())
}

fun convertDateFormat(
    text: CharSequence?,
    dstFormat: String = "yyyy-MM-dd",
    srcFormat: String = "yyyy-MM-dd HH:mm:ss"
): CharSequence? {

    if (text.isNullOrEmpty()) {
        return text
    }

    val format = DateFormat.getInstance() as SimpleDateFormat
    format.applyPattern(srcFormat)
    var date: Date?
    try {
        date = format.parse(text.toString())
    } catch (e: ParseException) {
        return text
    }

    format.applyPattern(dstFormat)
    return date?.run { format.format(this) } ?: text

}

fun formatRelativeDate(text: CharSequence?, srcFormat: String = "yyyy-MM-dd HH:mm:ss"): CharSequence? {

    if (text.isNullOrEmpty()) {
        return text
    }

    val format = DateFormat.getInstance() as SimpleDateFormat
    format.applyPattern(srcFormat)

    var date: Date?
    try {
        date = format.parse(text.toString())
    } catch (e: ParseException) {
        return text
    }

    if (date == null) return text

    val now = Date()

    val calendar = Calendar.getInstance()
    calendar.time = now
    val yearNow = calendar.get(Calendar.YEAR)
    val dayOfYearNow = calendar.get(Calendar.DAY_OF_YEAR)

    // Both day numbers come from one default-zone calendar, so the comparison counts calendar days
    // rather than 24-hour spans.
    calendar.time = date
    val year = calendar.get(Calendar.YEAR)
    val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)

    // Today: time only; yesterday / the day before: prefixed time; otherwise full date
    if (year == yearNow && dayOfYear == dayOfYearNow) {
        format.applyPattern("HH:mm")
        return format.format(date)
    }

    // Only same-year gaps are checked, for example now on day 100 and the date on day 98 gives 2
    // and the second prefix. A date late in the previous year, even one day back, or a future date
    // falls through to the full format.
    if (year == yearNow) when (dayOfYearNow - dayOfYear) {
        1 -> {
            format.applyPattern("HH:mm")
            return "昨天${format.format(date)}"
        }
        2 -> {
            format.applyPattern("HH:mm")
            return "前天${format.format(date)}"
        }
    }
    format.applyPattern("yyyy-MM-dd HH:mm")
    return format.format(date)
}

/**
 * Empty input gives an empty string rather than an empty page; otherwise the styles drop body and
 * paragraph margins and center images at full width up to 640px.
 */
fun toHtmlDocument(text: CharSequence?): String {
    return when {
        text.isNullOrEmpty() -> {
            ""
        }
        else -> {
            "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" name=\"viewport\" /><title></title><style type=\"text/css\">body{ margin: 0;padding: 0; }p{margin:0px;margin-block-start: 0px;margin-block-end: 0px;margin-inline-start: 0px;margin-inline-end: 0px;}#imgContent img{ margin: 0 auto;display: block;width: 100%;max-width: 640px; }</style></head><body><div id=\"imgContent\">${text}</div></body></html>"
        }
    }
}

fun maskPhone(text: CharSequence?): CharSequence? {
    return if (text.isNullOrEmpty()) {
        text
    } else {
        // Replaces the four characters at indices 3 to 6, so "12345678901" becomes "123****8901";
        // shorter text comes back unmasked.
        if (text.length >= 8) {
            text.replaceRange(3, 7, "****")
        } else text
    }
}

// Puts the currency sign after a leading +/- sign and drops the sign characters from the rest
fun formatPrice(text: CharSequence?): CharSequence? {
    return when {
        text.isNullOrEmpty() -> "￥0"
        // The whole text must start with a sign, so "-12.5" gives "-￥12.5" and "12" gives "￥12".
        text.matches(Regex("[-+](.)*")) -> {
            "${text.subSequence(0, 1)}￥${text.replace("-".toRegex(), "").replace("\\+".toRegex(), "")}"
        }
        else -> "￥$text"
    }
}

/**
 * The helpers above as members, for the callers that write FormatUtils.x(...); they answer a
 * String, empty for missing text.
 */
object FormatUtils {
    /**
     * The top-level formatPrice yields text on every branch, so this fallback never applies here.
     */
    fun formatPrice(text: CharSequence?): String = app.prefs.formatPrice(text)?.toString() ?: ""

    fun convertDateFormat(
        text: CharSequence?,
        dstFormat: String = "yyyy-MM-dd",
        srcFormat: String = "yyyy-MM-dd HH:mm:ss"
    ): String = app.prefs.convertDateFormat(text, dstFormat, srcFormat)?.toString() ?: ""

    fun maskPhone(text: CharSequence?): String = app.prefs.maskPhone(text)?.toString() ?: ""

    fun toHtmlDocument(text: CharSequence?): String = app.prefs.toHtmlDocument(text)
}
