/*
 * A list-row holder that runs one countdown, showing the remaining time as HH:mm:ss and updating
 * it each second. Optional callbacks receive every tick and the finish.
 */
package com.melbenix.shop.base

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Locale

/**
 * A holder that can run one countdown, shown as HH:mm:ss in a TextView. BaseCountDownRecyclerAdapter
 * cancels it when the holder is rebound or its owner is destroyed.
 */
class CountDownViewHolder(view: View) : BaseViewHolder(view) {
    var countDownTimer: CountDownTimer? = null

    fun setCountDown(
        @IdRes id: Int,
        millis: Long?,
        onFinish: (() -> Unit)? = null,
        onChange: ((Long) -> Unit)? = null
    ): CountDownViewHolder {
        // Cancelling any earlier timer first keeps two timers from writing into the same recycled
        // view.
        countDownTimer?.cancel()
        val textView = getView<TextView>(id)
        textView.text = format(millis ?: 0)
        // A null millis counts as 0, so the text shows 00:00:00 and the timer finishes almost at
        // once.
        countDownTimer = object : CountDownTimer(millis ?: 0, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                textView.text = format(millisUntilFinished)
                onChange?.invoke(millisUntilFinished)
            }

            // At the end the text shows 00:00:00 and onChange receives 0 before onFinish runs.
            override fun onFinish() {
                textView.text = format(0)
                onChange?.invoke(0)
                onFinish?.invoke()
            }
        }.start()
        return this
    }

    /**
     * Hours are not wrapped at 24: 3725000 ms is 3725 s, which gives 01:02:05, and 90000000 ms
     * gives 25:00:00.
     */
    private fun format(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
