/*
 * Quantity stepper built from a minus button, a plus button and a tappable number text, kept
 * within a minimum and maximum that default to 1 and 99. Every change goes through setNumber(Int),
 * which clamps the value into range, enables each button only while another step that way is
 * possible, notifies the listener when the value differs from the shown one, and then writes the
 * text. plus, the input dialog and setRange all read or take a number and route it through
 * setNumber. The text view is the only place the current number is stored.
 */
package com.melbenix.shop.view

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.purchase.map.EnterSomethingDialog
import com.melbenix.shop.R

/**
 * 数字上下步进单位
 *
 */
class NumberStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val minusView: View
    private val plusView: View
    private val numberText: TextView

    /**
     * Gets the clamped value before the text is updated, so calling getNumber inside it still
     * returns the old value; doOnNumberChange replaces any earlier listener.
     */
    private var onNumberChangeListener: ((Int) -> Unit)? = null
    private var minValue = 1
    private var maxValue = 99

    /**
     * 获取当前数字
     */
    fun getNumber(): Int {
        // Returns -1 when the text does not parse as an Int.
        var number = -1
        try {
            number = numberText.text.toString().toInt()
        } catch (e: NumberFormatException) {
        }

        return number
    }

    init {
        // Inflating with this as root attaches the layout to this view, so the child views below
        // are looked up inside it.
        val view: View = LayoutInflater.from(context).inflate(R.layout.view_num_step, this)
        minusView = view.findViewById(R.id.iv_minus)
        plusView = view.findViewById(R.id.iv_plus)
        numberText = view.findViewById(R.id.tv_num)

        val clickListener = OnClickListener { v ->
            when (v.id) {
                R.id.iv_minus -> plus(-1)
                R.id.iv_plus -> plus(1)
                R.id.tv_num -> showInputDialog()
            }
        }
        minusView.setOnClickListener(clickListener)
        plusView.setOnClickListener(clickListener)
        numberText.setOnClickListener(clickListener)
    }

    fun setNumber(num: String?) {
        // Null or empty input is ignored, and non-numeric text is logged and leaves the value
        // unchanged.
        if (num.isNullOrEmpty()) {
            return
        }
        try {
            setNumber(num.toInt())
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    fun setNumber(num: Int) {
        var dest: Int = num
        // With the range 1..99, 0 becomes 1 and 150 becomes 99.
        if (num < minValue) {
            dest = minValue
        } else if (num > maxValue) {
            dest = maxValue
        }

        // Stays -1 if the text does not parse, so with a non-negative range the listener fires.
        var curr = -1
        try {
            curr = numberText.text.toString().toInt()
        } catch (e: NumberFormatException) {
        }
        // At a bound the matching button is disabled; for example, value 1 with minimum 1 disables
        // minus.
        minusView.isEnabled = dest > minValue
        plusView.isEnabled = dest < maxValue
        // Setting the value that is already shown does not notify.
        if (dest != curr) {
            onNumberChangeListener?.invoke(dest)
        }
        numberText.text = dest.toString()
    }

    /**
     * 用num加步进
     */
    fun plus(step: Int) {
        try {
            // Steps past a bound are clamped, so plus(1) at 99 stays at 99.
            setNumber(numberText.text.toString().toInt() + step)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

    }

    fun doOnNumberChange(action: (Int) -> Unit) {
        onNumberChangeListener = action
    }


    /**
     * 设置数字范围
     */
    fun setRange(
        minValue: String? = null, maxValue: String? = null) {
        setRange(
            if (minValue.isNullOrEmpty()) {
                this.minValue
            } else {
                // toInt throws NumberFormatException for non-numeric text, and it is not caught
                // here.
                minValue.toInt()
            },
            if (maxValue.isNullOrEmpty()) {
                this.maxValue
            } else {
                maxValue.toInt()
            }
        )
    }

    /**
     * 设置数字范围
     */
    fun setRange(
        minValue: Int = this.minValue,
        maxValue: Int = this.maxValue
    ) {
        this.minValue = minValue
        this.maxValue = maxValue
        // Re-clamps the current value into the new bounds, which can fire the listener; unparsable
        // text gives -1, which becomes a non-negative minimum.
        setNumber(getNumber())
    }

    private fun showInputDialog() {
        EnterSomethingDialog(context, "请输入购买数量")
            .doOnButtonClick{ dialog: EnterSomethingDialog, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (TextUtils.isEmpty(dialog.getText())) {
                        // An empty entry resets the value to the minimum, and non-numeric text is
                        // logged and ignored.
                        setNumber(minValue)
                    } else {
                        try {
                            val curr = dialog.getText().toString().toInt()
                            setNumber(curr)
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }

                    }
                }
                // The dialog closes on any button, whether confirmed or not.
                dialog.dismiss()
            }
            .setNumberInputType()
            .setCancelTouchOutside(false)
            .setText(numberText.text)
            .show()
    }
}
