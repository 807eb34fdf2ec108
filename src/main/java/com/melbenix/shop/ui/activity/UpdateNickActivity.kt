/*
 * Screen for editing the nickname. It prefills the field from the "nick" extra, focuses it and
 * opens the keyboard, and saves on the button or on an editor action. Saving sends the text to the
 * update-nick API; in the result handler it shows the server message, returns the nick as a "nick"
 * extra with RESULT_OK, and finishes. start opens the screen plainly, while startForResult opens
 * it from an Activity or a Fragment so that caller receives the result.
 */
package com.melbenix.shop.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import app.network.NetworkManager
import app.prefs.subscribeDefWithResult
import app.toast.KeyboardUtil
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_update_nick.*

class UpdateNickActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_update_nick
    }

    override fun onViewReady() {
        super.onViewReady()
        // mBundle may be null or lack the key, and the field then starts empty.
        et_nick.setText(mBundle?.getString("nick"))
        et_nick.setSelection(et_nick.text.length)
        // Any editor action, whatever its id, triggers a save; of a hardware Enter only the key
        // down does. Returning true consumes the action.
        et_nick.setOnEditorActionListener { _, _, event ->
            if (event?.action != KeyEvent.ACTION_UP) save()
            true
        }
        btn_save.setOnClickListener(this)

        // Focus is forced before the keyboard is shown, since the soft keyboard attaches to the
        // focused view.
        et_nick.isFocusable = true
        et_nick.isFocusableInTouchMode = true
        et_nick.requestFocus()
        KeyboardUtil.showKeyboard(et_nick)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.btn_save -> {
                save()
            }
        }
    }

    private fun save() {
        // Only empty input is rejected; a nickname made only of spaces is sent as it is.
        if (et_nick.text.isNullOrEmpty()) {
            ToastUtils.showToast("请输入昵称")
            return
        }
        val nick = et_nick.text.toString()
        NetworkManager.mineApi().updateNick(nick)
                .compose(getObservableTransformer())
                .subscribeDefWithResult(mContext) { _, response ->
                    ToastUtils.showToast(response?.errorMessage)
                    // The same string sent to the server is handed back, so the caller can update
                    // its display without fetching it again.
                    setResult(Activity.RESULT_OK, Intent().putExtra("nick", nick))
                    finish()
                }
    }

    companion object {

        fun start(context: Context, nick: String? = null) {
            with(Intent(context, UpdateNickActivity::class.java)) {
                // An empty nick is not put at all, so the screen finds no extra and starts with an
                // empty field.
                if (!nick.isNullOrEmpty())
                    this.putExtra("nick", nick)
                context.startActivity(this)
            }
        }

        /**
         * owner must be an Activity or a Fragment, or an IllegalArgumentException is thrown. The
         * Fragment branch starts the activity through the fragment, so the result goes to that
         * fragment.
         */
        fun startForResult(owner: Any, nick: String? = null, requestCode: Int) {
            (owner as? Activity)?.apply activity@{
                (Intent(this, UpdateNickActivity::class.java)).apply {
                    if (!nick.isNullOrEmpty())
                        this.putExtra("nick", nick)
                    this@activity.startActivityForResult(this, requestCode)
                }
            } ?: (owner as? Fragment ?: throw IllegalArgumentException("必须传入一个fragmeng或者activity"))
                    .apply fragment@{
                        (Intent(this.context, UpdateNickActivity::class.java)).apply {
                            if (!nick.isNullOrEmpty())
                                this.putExtra("nick", nick)
                            this@fragment.startActivityForResult(this, requestCode)
                        }
                    }
        }
    }
}
