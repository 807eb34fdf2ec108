/*
 * Shows and hides the soft keyboard through the InputMethodManager system service. The service is
 * obtained from the given context, view or activity, and the window token comes from a view or
 * from the activity's decor view.
 */
package app.toast

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtil
{
    /**
     * 检测当前输入法是否可见
     *
     * @return true表示输入法可见, false表示输入法不可见
     */
    @JvmStatic
    fun isKeyboardActive(context: Context): Boolean
    {
        val inputManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // isActive() is called without a view, so the answer is not tied to any particular field.
        return inputManager.isActive
    }

    /**
     * 显示键盘
     */
    @JvmStatic
    fun showKeyboard(view: View?)
    {
        if (view != null)
        {
            if (view is EditText)
            {
                // An EditText is first made focusable and focused, so the input method has a
                // target to attach to.
                view.setFocusable(true)
                view.setFocusableInTouchMode(true)
                view.requestFocus()
                // Places the cursor after the last character, so typing appends to the existing
                // text.
                view.setSelection(view.getText().length)
            }

            val manager = view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Views that are not an EditText still get the show request, but without any focus
            // changes.
            manager.showSoftInput(view, 0)
        }
    }

    /**
     * 隐藏键盘
     */
    @JvmStatic
    fun hideKeyboard(view: View?)
    {
        if (view != null)
        {
            val manager = view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * 隐藏键盘
     */
    @JvmStatic
    fun hideKeyboard(activity: Activity)
    {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor view's token, so whichever view has focus in that window loses the
        // keyboard. HIDE_NOT_ALWAYS leaves a keyboard alone if it was shown with SHOW_FORCED.
        manager.hideSoftInputFromWindow(activity.window.peekDecorView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
