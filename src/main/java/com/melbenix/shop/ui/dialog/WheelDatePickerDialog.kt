/*
 * The Builder collects the start date, the pattern and any number of listeners. show inflates a
 * DatePicker, moves it to the start date, hides the day wheel when needed and wraps it in an
 * AlertDialog. Both buttons go through one report lambda, which reads the wheels once. report
 * passes that date to every listener set: as a Date, in the builder's pattern, and in each extra
 * pattern. The pattern last set therefore controls both the day wheel and the onResult text.
 */
package com.melbenix.shop.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import com.melbenix.shop.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A date picker on wheels (a spinner DatePicker) in an AlertDialog, built only through Builder.
 * "确定" reports the picked date with confirmed = true, "取消" with confirmed = false. When the pattern of
 * the default date has no day (e.g. "yyyy-MM"), the day wheel is hidden and the 1st is picked.
 */
class WheelDatePickerDialog private constructor() {

    class Builder(private val context: Context) {

        private var date: Date? = null
        /**
         * setDefaultDate replaces this pattern, which then decides both the day wheel and the
         * onResult format.
         */
        private var pattern = "yyyy-MM-dd"
        private var onDateSelected: ((Date, Boolean) -> Unit)? = null
        private var onResult: ((String?, Boolean) -> Unit)? = null
        /**
         * Each setOnFormattedSelected call appends here, so repeated patterns are each reported,
         * in the order they were added.
         */
        private val onFormatted = arrayListOf<Pair<String, (String, Boolean) -> Unit>>()
        private var neutralText: CharSequence? = null
        private var onNeutral: ((Dialog) -> Unit)? = null
        private var onDismiss: (() -> Unit)? = null
        private var cancelable = true

        /**
         * A "yyyy-MM-dd" date to start on; an empty or unreadable one starts on today.
         */
        fun setSelectedDate(date: String?): Builder = setDefaultDate(date, "yyyy-MM-dd")

        fun setDefaultDate(date: String?, pattern: String): Builder {
            // The pattern is kept even when parsing fails. For example, ("", "yyyy-MM") starts on
            // today but still hides the day wheel.
            this.pattern = pattern
            this.date = try {
                // A null date becomes "", which throws ParseException, so the picker starts on
                // today.
                SimpleDateFormat(pattern, Locale.getDefault()).parse(date ?: "")
            } catch (e: ParseException) {
                null
            }
            return this
        }

        fun setOnDateSelected(listener: (Date, Boolean) -> Unit): Builder {
            onDateSelected = listener
            return this
        }

        /**
         * The picked date in the pattern of setSelectedDate / setDefaultDate.
         */
        fun setOnResultListener(listener: (String?, Boolean) -> Unit): Builder {
            onResult = listener
            return this
        }

        fun setOnFormattedSelected(pattern: String, listener: (String, Boolean) -> Unit): Builder {
            onFormatted.add(pattern to listener)
            return this
        }

        /**
         * The button is added only when a listener is set; the listener receives the dialog
         * itself.
         */
        fun setNeutralButton(text: CharSequence, listener: (Dialog) -> Unit): Builder {
            neutralText = text
            onNeutral = listener
            return this
        }

        fun setOnDismiss(listener: () -> Unit): Builder {
            onDismiss = listener
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun show(): Dialog {
            // The layout root must be a DatePicker, or this cast throws.
            val picker = LayoutInflater.from(context)
                .inflate(R.layout.dialog_wheel_date_picker, null, false) as DatePicker
            // getInstance starts at now; a parsed date replaces that only when one exists.
            val calendar = Calendar.getInstance().apply { date?.let { time = it } }
            picker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // A plain character test: "yyyy-MM" gives false and hides the day wheel, "yyyy-MM-dd"
            // gives true. An upper-case 'D' does not count.
            val withDay = pattern.contains('d')
            if (!withDay) {
                // Looks up the platform's "day" id in the system resources; if no view matches, ?.
                // skips the call and the wheel stays visible.
                picker.findViewById<View>(Resources.getSystem().getIdentifier("day", "id", "android"))
                    ?.visibility = View.GONE
            }
            val report = { confirmed: Boolean ->
                val picked = Calendar.getInstance().apply {
                    // clear drops the time of day and milliseconds, so the same picked day always
                    // gives an equal Date at midnight.
                    clear()
                    set(picker.year, picker.month, if (withDay) picker.dayOfMonth else 1)
                }.time
                onDateSelected?.invoke(picked, confirmed)
                onResult?.invoke(format(picked, pattern), confirmed)
                onFormatted.forEach { (p, listener) -> listener(format(picked, p), confirmed) }
            }
            // report is wired only to the two buttons; a back press or outside tap reports no date
            // and only reaches onDismiss.
            val builder = AlertDialog.Builder(context)
                .setView(picker)
                .setCancelable(cancelable)
                .setPositiveButton("确定") { _, _ -> report(true) }
                .setNegativeButton("取消") { _, _ -> report(false) }
                .setOnDismissListener { onDismiss?.invoke() }
            onNeutral?.let { listener ->
                builder.setNeutralButton(neutralText) { dialog, _ -> listener(dialog as Dialog) }
            }
            return builder.show()
        }

        /**
         * Builds a new formatter for each call, in the default locale.
         */
        private fun format(date: Date, pattern: String): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }
}
