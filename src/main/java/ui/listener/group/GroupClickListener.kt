package ui.listener.group

import android.view.View

/**
 * A View.OnClickListener that runs the given action with the clicked view.
 */
class GroupClickListener(private val action: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        action(v)
    }
}
