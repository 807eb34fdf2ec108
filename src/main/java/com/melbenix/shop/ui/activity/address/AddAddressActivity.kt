/*
 * Lets the user create a new shipping address or edit an existing one, depending on whether an id
 * extra was passed to start. onViewReady picks the mode. Without an id it focuses the name field;
 * with one it loads the address and fills the fields and the three-level region list. That list,
 * pickRegion, is shared state: either the load or the lazily built picker dialog writes it, and
 * save reads it. save checks the fields in order, then sends an add or an update request built
 * from the same values and closes the screen when the response arrives.
 */
package com.melbenix.shop.ui.activity.address

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.network.NetworkManager
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithResult
import app.toast.KeyboardUtil
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.AddressRegionBean
import com.melbenix.shop.ui.dialog.AddressRegionPickerDialog

class AddAddressActivity : BaseActivity() {

    companion object {
        /**
         * Passing no id opens the screen in add mode; a non-empty id opens it in edit mode for
         * that address.
         */
        fun start(context: Context, id: String? = null) {
            context.startActivity(Intent(context, AddAddressActivity::class.java)
                    .putExtra("id", id))
        }

    }

    /**
     * Read lazily from the launch bundle, so it is null or empty in add mode; both onViewReady and
     * save branch on this value.
     */
    private val id by lazy { mBundle?.getString("id") }

    /**
     * Holds province, city and district in positions 0, 1 and 2, with null for a level that has no
     * value; it stays null until a region is picked or loaded.
     */
    private var pickRegion: ArrayList<AddressRegionBean?>? = null

    /**
     * Built on first use by pickArea, so the dialog is created only when the area field is first
     * tapped.
     */
    private val regionPickerDialog by lazy {
        AddressRegionPickerDialog(mContext, this) {
            pickRegion = it

            // Names are joined with no separator and null entries add nothing, so province A, no
            // city and district C show as AC.
            val builder = StringBuilder()
            it.forEach {
                builder.append(it?.name ?: "")
            }

            findViewById<TextView>(R.id.tv_area).text = builder.toString()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_add_address

    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            R.id.tv_area -> pickArea()
            // Tapping the default row only flips its selected state; save reads the value from
            // that state.
            R.id.tv_is_default -> {
                findViewById<TextView>(R.id.tv_is_default).isSelected = !findViewById<TextView>(R.id.tv_is_default).isSelected
            }
            R.id.btn_save -> save()
        }
    }

    override fun onViewReady() {
        super.onViewReady()

        // An empty id is treated the same as a missing one, so the screen runs in add mode.
        if (id.isNullOrEmpty()) {
            KeyboardUtil.showKeyboard(findViewById<EditText>(R.id.et_name))

            topBar?.setTitle("新增地址")
        } else {
            topBar?.setTitle("修改地址")

            NetworkManager.addressApi().getAddressDetail(id)
                    .compose(getObservableTransformer())
                    .subscribeDef(mContext) {
                        findViewById<EditText>(R.id.et_name).setText(it?.consignee)
                        findViewById<EditText>(R.id.et_phone).setText(it?.phone)
                        findViewById<EditText>(R.id.et_address).setText(it?.address)
                        findViewById<TextView>(R.id.tv_is_default).isSelected = it?.isDefault
                                ?: false

                        // Fills three slots, one per level, keeping the index positions that save
                        // reads even when a level is absent.
                        pickRegion = ArrayList(3)
                        // A level counts as absent when its id is null or empty, even if a name
                        // was returned for it.
                        if (it?.provinceId.isNullOrEmpty()) {
                            pickRegion?.add(null)
                        } else {
                            pickRegion?.add(AddressRegionBean(it?.provinceId, it?.province))
                        }
                        if (it?.cityId.isNullOrEmpty()) {
                            pickRegion?.add(null)
                        } else {
                            pickRegion?.add(AddressRegionBean(it?.cityId, it?.city))
                        }
                        if (it?.districtId.isNullOrEmpty()) {
                            pickRegion?.add(null)
                        } else {
                            pickRegion?.add(AddressRegionBean(it?.districtId, it?.district))
                        }

                        val builder = StringBuilder()
                        pickRegion?.forEach {
                            builder.append(it?.name ?: "")
                        }

                        findViewById<TextView>(R.id.tv_area).text = builder.toString()
                    }
        }

        // Listeners are set in both modes, so the area, default and save controls respond even
        // while the edit-mode load is still pending.
        findViewById<TextView>(R.id.tv_area).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_is_default).setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)
    }

    private fun pickArea() {
        regionPickerDialog.show()
    }

    private fun save() {
        // Checks run in order and only the first failing one shows its message, so an empty name
        // is reported before an empty phone.
        when {
            findViewById<EditText>(R.id.et_name).text.isNullOrEmpty() -> ToastUtils.showToast("请输入收货人姓名")
            findViewById<EditText>(R.id.et_phone).text.isNullOrEmpty() -> ToastUtils.showToast("请输入正确的手机号码")
            findViewById<TextView>(R.id.tv_area).text.isNullOrEmpty() -> ToastUtils.showToast("请选择所在地区")
            findViewById<EditText>(R.id.et_address).text.isNullOrEmpty() -> ToastUtils.showToast("请输入详细地址")
            // Reached only when the area text is non-empty, covering the case where text is
            // present but no region list was set.
            pickRegion.isNullOrEmpty() -> ToastUtils.showToast("请选择所在地区")
            else -> {
                if (id.isNullOrEmpty()) {
                    NetworkManager.addressApi().addAddress(
                            findViewById<EditText>(R.id.et_name).text.toString(),
                            findViewById<EditText>(R.id.et_phone).text.toString(),
                            pickRegion?.get(0)?.id,
                            pickRegion?.get(0)?.name,
                            pickRegion?.get(1)?.id,
                            pickRegion?.get(1)?.name,
                            pickRegion?.get(2)?.id,
                            pickRegion?.get(2)?.name,
                            findViewById<EditText>(R.id.et_address).text.toString(),
                            findViewById<TextView>(R.id.tv_is_default).isSelected.compareTo(false)
                    )
                            .compose(getObservableTransformer())
                            .subscribeDefWithResult(mContext) { code, content ->
                                ToastUtils.showToast(content?.errorMessage)
                                // The screen closes inside the response callback, after a toast
                                // showing whatever message the response carries.
                                finish()
                            }
                } else {
                    // Takes the same arguments as the add call, with the address id first so the
                    // existing record is targeted.
                    NetworkManager.addressApi().updateAddress(
                            id,
                            findViewById<EditText>(R.id.et_name).text.toString(),
                            findViewById<EditText>(R.id.et_phone).text.toString(),
                            pickRegion?.get(0)?.id,
                            pickRegion?.get(0)?.name,
                            pickRegion?.get(1)?.id,
                            pickRegion?.get(1)?.name,
                            pickRegion?.get(2)?.id,
                            pickRegion?.get(2)?.name,
                            findViewById<EditText>(R.id.et_address).text.toString(),
                            findViewById<TextView>(R.id.tv_is_default).isSelected.compareTo(false)
                    )
                            .compose(getObservableTransformer())
                            .subscribeDefWithResult(mContext) { code, content ->
                                ToastUtils.showToast(content?.errorMessage)
                                finish()
                            }
                }
            }
        }
    }
}
