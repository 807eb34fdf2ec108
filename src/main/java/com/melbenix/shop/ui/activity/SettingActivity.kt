/*
 * Settings screen that routes taps on its rows to other screens, clears caches and logs out. The
 * clean row runs an Rx chain that waits 1.5 s on the IO scheduler, wipes Glide's disk cache and
 * the app's cache directories, then switches to the main thread, where CacheClearMapper clears
 * Glide's memory cache and ClearSuccessCallback shows a toast. Logout asks for confirmation first,
 * then calls the logout API.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.network.NetworkManager
import app.prefs.autoDispose
import app.prefs.dontCareResult
import app.prefs.observeOnMain
import app.prefs.subscribeSimple
import app.prefs.subscribeOnIO
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.ui.activity.clearance.ClearanceListActivity
import com.melbenix.shop.ui.activity.address.AddressListActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.bumptech.glide.Glide
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_setting.*
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class SettingActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun onViewReady() {
        super.onViewReady()
        // Every row sends its click to onClick below, which dispatches on the view id.
        tv_info.setOnClickListener(this)
        tv_address.setOnClickListener(this)
        tv_clearance.setOnClickListener(this)
        tv_account.setOnClickListener(this)
        tv_about.setOnClickListener(this)
        tv_clean.setOnClickListener(this)
        tv_logout.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.tv_info -> {
                UserInfoActivity.start(mContext)
            }
            R.id.tv_address -> {
                AddressListActivity.start(mContext)
            }
            R.id.tv_clearance -> {
                ClearanceListActivity.start(mContext)
            }
            R.id.tv_account -> {
                AccountSafeActivity.start(mContext)
            }
            R.id.tv_about -> {
                AboutActivity.start(mContext)
            }
            R.id.tv_clean -> {
                // The context is held weakly so the delayed background work does not keep the
                // activity alive; both the disk step and the memory step skip their work if it has
                // been collected.
                Observable.just(WeakReference(mContext))
                        .subscribeOnIO()
                        .delay(1500, TimeUnit.MILLISECONDS)
                        .doOnNext {
                            val context = it.get()
                            if (context != null) {
                                // Glide's disk clear runs here, off the main thread, while its
                                // memory clear is left to after observeOnMain.
                                Glide.get(context).clearDiskCache()
                                deleteDir(context.cacheDir)
                                // externalCacheDirs has one entry per external volume; a null
                                // entry goes to deleteDir, which returns false for it.
                                val externalFilesDirs = context.externalCacheDirs
                                if (externalFilesDirs != null) {
                                    for (item in externalFilesDirs) {
                                        deleteDir(item)
                                    }
                                }
                                deleteDir(context.externalCacheDir)
                            }
                        }
                        .observeOnMain()
                        .map(CacheClearMapper.instance)
                        .autoDispose(this)
                        .subscribeSimple(mContext, ClearSuccessCallback.instance, loadingMsg = "正在清除")
            }
            R.id.tv_logout -> {
                AlertDialog.Builder(mContext)
                        .setTitle("退出登录")
                        .setMessage("确定退出当前账号吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { _, _ ->
                            NetworkManager.mineApi()
                                    .logout()
                                    .compose(getObservableTransformer())
                                    .dontCareResult {
                                        // Runs in the handler given to dontCareResult, after the
                                        // logout request, resetting app state and then reopening
                                        // the main screen.
                                        MelbenixApplication.onLogout()
                                        MainActivity.open(mContext)
                                    }
                        }
                        .show()
            }
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete removes only empty
     * directories. Returns false for null and stops at the first child that fails; with children
     * a, b, c, if b fails, c and dir stay.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            // list() returns null on an I/O error; the children are then skipped and the final
            // delete fails if the directory is not empty.
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) return false
                }
            }
        }
        return dir?.delete() ?: false
    }

    companion object {

        /**
         * Opens settings through LoginActivity.checkLoginJump with an intent for this screen, not
         * by starting it directly.
         */
        fun launch(context: Context) {
            LoginActivity.checkLoginJump(context, Intent(context, SettingActivity::class.java))
        }
    }
}
