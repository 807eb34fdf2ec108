/*
 * Shows one shared loading dialog at a time and dismisses it now or after a delay;
 * createLoadingDialog builds an untracked dialog instead. The shared dialog lives in a private
 * field. Each showLoadingDialog dismisses any current dialog before storing and showing the new
 * one, and dismissLoadingDialog clears the field even when dismiss throws. A dialog can be
 * cancelled by back press or by a touch outside only when a cancel listener is given. Cancelling
 * dismisses the dialog before the listener runs.
 */
package app.toast

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.melbenix.shop.R
import com.six.baseblock.dialog.LoadingDialog

object LoadingDialogUtil
{
    private var dialog: Dialog?=null

    @JvmStatic
    fun createLoadingDialog(
        context: Context,
        message: CharSequence? = context.getString(R.string.loading),
        listener: DialogInterface.OnCancelListener? = null
    ): LoadingDialog {
        // The returned dialog is not tracked; cancelling it dismisses only itself.
        val dialog = LoadingDialog(context)
        dialog.setMessage(message)
        dialog.setCanceledOnTouchOutside(listener != null)
        dialog.setCancelable(listener != null)
        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener
        {
            override fun onCancel(di: DialogInterface?) {
                dialog.dismiss()
                if (listener != null) {
                    listener.onCancel(di)
                }
            }
        })
        return dialog
    }

    @JvmStatic
    @JvmOverloads
    fun showLoadingDialog(
    context: Context,
    message: CharSequence? = context.getString(R.string.loading),
    listener: DialogInterface.OnCancelListener? = null
) {
        if (dialog != null) {
            dismissLoadingDialog()
        }
        val dialog = LoadingDialog(context)
        dialog.setMessage(message)
        dialog.setCanceledOnTouchOutside(listener != null)
        dialog.setCancelable(listener != null)
        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener
        {
            override fun onCancel(di: DialogInterface?) {
                // Going through dismissLoadingDialog also clears the shared field, so later
                // dismiss calls skip this dialog.
                dismissLoadingDialog()
                listener?.onCancel(di)
            }
        })
        LoadingDialogUtil.dialog = dialog
        dialog.show()
}

    @JvmStatic
    @JvmOverloads
    fun showLoadingDialog(
    context: Context,
    @StringRes messageRes:Int,
    listener: DialogInterface.OnCancelListener? = null
) {
        // Resolves the string resource, then delegates to the CharSequence overload.
        showLoadingDialog(context, context.getString(messageRes), listener)
}

    @JvmStatic
    fun dismissLoadingDialog()
    {
        // With no current dialog, dialog!! throws NullPointerException, which the empty catch
        // swallows, so the call does nothing. finally nulls the field on every path.
        try
        {
            dialog!!.dismiss()
        } catch (e: Exception)
        {
        } finally
        {
            dialog = null
        }
    }


    @JvmStatic
    fun dismissDelayed(delayMillis: Long) {
        // Runs on the main looper and dismisses the dialog current now, if it is still the
        // current one when it fires.
        Handler(Looper.getMainLooper()).postDelayed(LoadingDismissTask(dialog), delayMillis)
    }

    private class LoadingDismissTask(private val target: Dialog?): Runnable
    {
        // Compares by identity with the dialog captured at posting time. Example:
        // dismissDelayed(500) while dialog A is shown, then B is shown at 200 ms; at 500 ms the
        // field holds B, not A, so B stays. If both are null, the call is a harmless no-op.
        override fun run() { if (dialog === target) dismissLoadingDialog() }
    }
}
