/*
 * Bottom-sheet dialog that collects a verification code for a balance payment. The user can type a
 * code and confirm, ask for a new code, or close the dialog. Phone and initial code may be set
 * before or after the views exist: the setters store the values, and init applies them again when
 * onCreate builds the views. Both callbacks receive the dialog itself, and startCountdown locks
 * the get-code label for GET_CODE_INTERVAL seconds while it shows the seconds left.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import app.prefs.FormatUtils
import app.toast.KeyboardUtil
import app.toast.LogUtils
import app.toast.ToastUtils
import com.melbenix.shop.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ValidationCodeDialog(
    context: Context,
    private val onConfirm: (String, ValidationCodeDialog) -> Unit,
    private val onGetCode: (ValidationCodeDialog) -> Unit
) :
    AppCompatDialog(context, R.style.NoteBottomSheetDialog) {
    companion object {
        const val GET_CODE_INTERVAL = 60L //倒计时时间(秒)
    }

    private var tvTitle: TextView? = null
    private var editText: EditText? = null
    private var tvGetCode: TextView? = null

    /**
     * These hold values given before onCreate so that init can apply them once the views exist,
     * since the view fields are still null until then.
     */
    private var initCode: CharSequence? = null
    private var phone: CharSequence? = null

    private fun init(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.dialog_validation_code_bottom_sheet, null, false)

        tvTitle = view.findViewById(R.id.tv_title)
        editText = view.findViewById(R.id.et)
        view.findViewById<View>(R.id.iv_close).setOnClickListener { this.dismiss() }

        tvGetCode = view.findViewById(R.id.tv_get_code)
        // The click is only forwarded here, and startCountdown is not called from this class, so
        // the caller decides when the label is locked.
        tvGetCode?.setOnClickListener { onGetCode.invoke(this@ValidationCodeDialog) }

        if (phone?.isNotEmpty() == true) {
            tvTitle?.text = "系统已发送余额支付验证码至${phone?.let { FormatUtils.maskPhone(it) }}"
        }
        editText?.setText(initCode)

        view.findViewById<Button>(R.id.btn_confirm)
            .setOnClickListener {
                // An empty field shows a toast and skips the callback. Any non-empty text, even
                // spaces, is passed on.
                if (editText?.text.isNullOrEmpty()) {
                    ToastUtils.showToast("请输入验证码")
                } else {
                    onConfirm.invoke(editText!!.text.toString(), this@ValidationCodeDialog)
                }
            }

        // Back presses and outside touches do not close the dialog, which leaves the close icon or
        // a callback that calls dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(view)
        window?.setGravity(Gravity.BOTTOM)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    fun setPhone(phone: CharSequence?) {
        this.phone = phone
        if (phone?.isNotEmpty() == true) {
            tvTitle?.text = "系统已发送余额支付验证码至${phone.let { FormatUtils.maskPhone(it) }}"
        }
    }

    fun setText(initCode: CharSequence?) {
        this.initCode = initCode
        editText?.setText(initCode)
    }

    override fun show() {
        super.show()
        // Dialog.show runs onCreate on its first call, so editText has been created before the
        // keyboard is requested.
        KeyboardUtil.showKeyboard(editText)
    }

    /**
     * Holds the running countdown and stays null until startCountdown is first called.
     */
    private var disposable: Disposable? = null


    /**
     * 倒计时(单例)
     */
    fun startCountdown() {
        // Stops any countdown still running, so two timers never write to the same label.
        if (disposable == null || disposable?.isDisposed != true) {
            disposable?.dispose()
        }

        //设置按钮为禁用状态
        tvGetCode?.isEnabled = false
        tvGetCode?.setTextColor(Color.parseColor("#888888"))

        // Emits 0 through 59, the first value at once and then one each second, so the label reads
        // 60秒 when it is 0 and 1秒 when it is 59. Completion follows the last value, and observeOn
        // keeps the view updates on the main thread.
        disposable = Flowable.intervalRange(0, GET_CODE_INTERVAL, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnNext {
                val tv = findViewById<TextView>(R.id.tv_get_code)
                tv?.text = String.format("%d秒", GET_CODE_INTERVAL - it)
            }
            .doOnComplete {
                LogUtils.e("doOnComplete")
                // Once the run completes, this restores the label text, its accent color and its
                // clickability.
                tvGetCode?.text = "获取验证码"
                tvGetCode?.setTextColor(Color.parseColor("#F18D00"))
                tvGetCode?.isEnabled = true
            }
            .subscribe()
    }
}
