/*
 * Shows a bottom dialog for picking an address in up to three levels (province, city, district),
 * each level with its own list and tab. Picking an item in one list calls getDataOrDismiss with
 * the next level's index. That method records the pick, clears the deeper levels, opens the next
 * tab and loads that level's items by the parent's id. When the third level is picked, or a load
 * returns no items, onPickDone passes the collected regions to the listener and closes the dialog.
 */
package com.melbenix.shop.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melbenix.shop.R
import com.melbenix.shop.adapter.AddressRegionPickerAdapter
import com.melbenix.shop.bean.AddressRegionBean
import app.network.NetworkManager
import app.prefs.autoDispose
import app.prefs.observeOnMain
import app.prefs.subscribeOnIO
import app.prefs.subscribeViewLoading
import app.toast.ScreenUtil

class AddressRegionPickerDialog(context: Context, private val owner: LifecycleOwner, private val onRegionPickerListener: ((regions: ArrayList<AddressRegionBean?>) -> Unit)) : AppCompatDialog(context, R.style.NoteBottomSheetDialog) {


    private var layoutLoading: View? = null

    private var tabLayout: TabLayout? = null
    /**
     * Index 0, 1 and 2 of the adapters, arrayOfRV, tabTitle and regions all refer to the same
     * level, which is also that level's tab position.
     */
    private val adapters = arrayOf(AddressRegionPickerAdapter(), AddressRegionPickerAdapter(), AddressRegionPickerAdapter())
    private val arrayOfRV = arrayListOf<RecyclerView>()
    private val tabTitle = arrayOf("省份", "市", "区县")
    /**
     * One slot per level; null means that level has not been picked yet.
     */
    private val regions = arrayListOf<AddressRegionBean?>(null, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    private fun init(context: Context) {
        val dialogContentView = LayoutInflater.from(context).inflate(R.layout.dialog_address_region_picker, null, false)
        val rvProvince: RecyclerView = dialogContentView.findViewById(R.id.rv_province)
        val rvCity: RecyclerView = dialogContentView.findViewById(R.id.rv_city)
        val rvDistrict: RecyclerView = dialogContentView.findViewById(R.id.rv_district)
        layoutLoading = dialogContentView.findViewById(R.id.layout_loading)

        arrayOfRV.add(rvProvince)
        arrayOfRV.add(rvCity)
        arrayOfRV.add(rvDistrict)

        dialogContentView.findViewById<TabLayout>(R.id.tab_layout).apply {
            tabLayout = this
            addTab(this.newTab().setText(tabTitle[0]))

            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {}

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                // Only the list whose index matches the selected tab's position stays visible.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    arrayOfRV.forEachIndexed { index, recyclerView ->
                        if (tab != null && index == tab.position) {
                            recyclerView.visibility = View.VISIBLE
                        } else {
                            recyclerView.visibility = View.GONE
                        }
                    }
                }

            })
        }

        arrayOfRV.forEachIndexed { index, recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.animation = null
            recyclerView.itemAnimator = null
            recyclerView.adapter = adapters[index].apply {
                // Picking an item at level index starts the load for level index + 1, so the last
                // list passes 3 and ends the pick.
                onCheckedListener = {
                    getDataOrDismiss(index + 1, it)
                }
            }
        }

        dialogContentView.findViewById<View>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        // Loads the top level with a null parent id.
        getDataOrDismiss(0, null)

        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(dialogContentView)

        window?.apply {
            this.setGravity(Gravity.BOTTOM)
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            this.attributes?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            this.attributes?.apply {
                // For example, a 2000px-tall screen gives a 1200px-tall dialog.
                height = (ScreenUtil.getScreenHeight(context) * 0.60).toInt()
            }
        }

    }

    /**
     * num is the level to show next, and data is the item picked at level num - 1. For example,
     * picking a city calls this with 2, which sets regions[1] to the city, sets regions[2] to null
     * and loads districts by the city's id.
     */
    private fun getDataOrDismiss(num: Int, data: AddressRegionBean?) {

        if (data != null) {
            regions[num - 1] = data
            // Reset every level below the one just picked
            for (i in (regions.size - 1) downTo num) {
                regions[i] = null
            }
        }

        // Only a district pick reaches 3 here, so no further level is loaded.
        if (num > 2) {
            onPickDone()
            return
        }

        tabLayout?.apply {
            if (getTabAt(num) == null) {
                addTab(newTab().setText(tabTitle[num]))
            }
            getTabAt(num)?.apply { select() }
            adapters[num].setNewData(null)
            // Re-picking at a shallower level drops the deeper tabs. For example, choosing another
            // province with three tabs open removes tab 2.
            for (i in (tabCount - 1) downTo num + 1) {
                removeTabAt(i)
            }
        }

        NetworkManager.commonApi().getAddressArea(data?.id).observeOnMain().subscribeOnIO().autoDispose(owner).subscribeViewLoading(layoutLoading) {
            adapters[num].setNewData(it)
            arrayOfRV[num].scrollToPosition(0)
            // A level with no items ends the pick early, so the result can still hold nulls, such
            // as [province, null, null].
            if (it == null || it.isEmpty()) {
                onPickDone()
            }
        }

    }

    private fun onPickDone() {
        // The listener gets a new list, so later changes to regions do not reach it.
        onRegionPickerListener(ArrayList(regions))
        dismiss()
    }

}
