/*
 * Sets up the app process and keeps the login and push state together. onCreate fills AppInfo
 * first, then toasts, logging, an image URL transformer and the Umeng analytics, push and social
 * SDKs. The companion reads and writes the login in SpHelper. On login and logout it binds or
 * unbinds the user id as a push alias, and its callbacks retry a failed alias call through
 * setAlias. A tapped push notification hands its custom payload to PushHandleActivity, which does
 * the routing.
 */
package com.melbenix.shop

import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.config.BuildConfig
import app.toast.AppInfo
import app.toast.LogUtils
import app.toast.ToastUtils
import app.image.glide.IdentityTransform
import app.image.glide.ImageConfig
import com.melbenix.shop.utils.SpHelper
import app.network.NetworkManager
import com.melbenix.shop.bean.LoginUserBean
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UHandler
import com.umeng.message.UTrack
import com.umeng.message.entity.UMessage
import com.umeng.socialize.PlatformConfig

class MelbenixApplication : Application() {
    companion object {
        /**
         * Login state is read from SpHelper.token alone. onLogin fills it from the token, and
         * onLogout clears it.
         */
        fun isLogin(): Boolean {
            return !SpHelper.token.isNullOrEmpty()
        }

        /**
         * Token goes to SpHelper.token, id to SpHelper.userId and mobile to SpHelper.phone. A
         * null or empty token or id leaves the stored value as it was, while phone is always
         * overwritten, even with null.
         */
        fun onLogin(userBean: LoginUserBean?) {
            // Each login, even one with no usable token, sets MainActivity's pop-up ad flag again.
            MainActivity.canShowPopAd = true
            if (!userBean?.token.isNullOrEmpty()) {
                SpHelper.token = userBean?.token
            }
            if (!userBean?.id.isNullOrEmpty()) {
                SpHelper.userId = userBean?.id
                setAlias(userBean?.id, false)
            }
            SpHelper.phone = userBean?.mobile
        }

        fun onLogout() {
            // Must run before SpHelper.userId is cleared, because the alias to remove is read from
            // it.
            setAlias(SpHelper.userId, true)
            SpHelper.token = null
            SpHelper.userId = null
        }

        /**
         * The user declined to log in again after the login expired: the stale login is dropped.
         */
        fun onLoginCancelled() {
            onLogout()
        }

        /**
         * A null or empty alias returns before any push call. delete picks deleteAlias over
         * setAlias, and both use the alias type "userId". Each callback keeps the remaining
         * retries, so with the default 3 a failing alias gets at most 4 attempts in all: 3, 2, 1,
         * 0.
         */
        private fun setAlias(alias: String?, delete: Boolean, retries: Int = 3) {
            if (alias.isNullOrEmpty()) return
            if (delete) {
                PushAgent.getInstance(AppInfo.application)
                    .deleteAlias(
                        alias,
                        "userId",
                        AliasDeleteCallback(alias, delete, retries)
                    )
            } else {
                PushAgent.getInstance(AppInfo.application)
                    .setAlias(
                        alias,
                        "userId",
                        AliasSetCallback(alias, delete, retries)
                    )
            }
        }

        class AliasDeleteCallback(val alias: String, val delete: Boolean, val retries: Int) : UTrack.ICallBack {
            override fun onMessage(success: Boolean, message: String?) {
                // A failed call is sent again with the same alias and mode, up to retries more
                // times. A success is only logged.
                if (!success && retries > 0) {
                    setAlias(alias, delete, retries - 1)
                }
                LogUtils.d("友盟删除Alias:$success,$message")
            }
        }

        /**
         * Same retry rule as deletion; setAlias gives delete as false here, so each retry sets the
         * alias again.
         */
        class AliasSetCallback(val alias: String, val delete: Boolean, val retries: Int) : UTrack.ICallBack {
            override fun onMessage(success: Boolean, message: String?) {
                if (!success && retries > 0) {
                    setAlias(alias, delete, retries - 1)
                }
                LogUtils.d("友盟设置Alias:$success,$message")
            }
        }
    }

    /**
     * Both results are only logged, and the device token is not stored anywhere.
     */
    class RegisterCallback : IUmengRegisterCallback {
        override fun onFailure(errorCode: String?, errorDescription: String?) {
            LogUtils.d("友盟推送注册失败：$errorCode , $errorDescription")
        }

        override fun onSuccess(deviceToken: String?) {
            LogUtils.d("友盟推送注册成功，token：$deviceToken")
        }
    }

    /**
     * A single shared object. The custom string is passed on unparsed, and PushHandleActivity
     * decides where it leads.
     */
    object NotificationHandler : UHandler {
        override fun handleMessage(context: Context, msg: UMessage) {
            LogUtils.d(msg.custom)
            PushHandleActivity.start(
                context,
                msg.custom
            )
        }
    }

    /**
     * Prefixes relative image paths with the server base URL.
     */
    class UrlFilter : IdentityTransform() {
        override fun filter(url: String?): String? {
            return if (!TextUtils.isEmpty(url) && (url?.startsWith("http") != true)
                && (url?.startsWith("file") != true) && (url?.startsWith("/storage") != true) && (url?.startsWith(
                    "content://"
                ) != true)
            ) {
                NetworkManager.getBaseUrl() + url
            } else {
                super.filter(url)
            }
        }
    }

    private fun initUMeng() {
        // Crash capture is on only in release builds, while SDK logging and the push check are on
        // only in debug.
        MobclickAgent.setCatchUncaughtExceptions(!AppInfo.isDebug)
        UMConfigure.setLogEnabled(AppInfo.isDebug)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

        val mPushAgent = PushAgent.getInstance(this)
        mPushAgent.setPushCheck(AppInfo.isDebug)

        // The build flavor is given as the channel, so analytics are split by flavor.
        UMConfigure.init(
            this,
            "UMENG_APP_KEY_PLACEHOLDER",
            AppInfo.flavor,
            UMConfigure.DEVICE_TYPE_PHONE, "UMENG_PUSH_SECRET_PLACEHOLDER"
        )
        // 微信
        PlatformConfig.setWeixin("WEIXIN_APP_ID_PLACEHOLDER", "WEIXIN_APP_SECRET_PLACEHOLDER")
        //新浪微博 (第三个参数为回调地址)
        PlatformConfig.setSinaWeibo(
            "WEIBO_APP_KEY_PLACEHOLDER",
            "WEIBO_APP_SECRET_PLACEHOLDER",
            "http://sns.whalecloud.com"
        )
        //QQ
        PlatformConfig.setQQZone("QQ_APP_ID_PLACEHOLDER", "QQ_APP_KEY_PLACEHOLDER")

        UMConfigure.setLogEnabled(AppInfo.isDebug)
        MobclickAgent.setCatchUncaughtExceptions(!AppInfo.isDebug)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        val pushAgent = PushAgent.getInstance(this)
        pushAgent.notificationChannelName = "推送消息"
        // Registration starts here, after UMConfigure.init and the channel name are set.
        PushAgent.getInstance(this).register(RegisterCallback())
        PushAgent.getInstance(this).notificationClickHandler = NotificationHandler
        // At most 9 notifications are shown at once.
        PushAgent.getInstance(this).setDisplayNotificationNumber(9/*显示通知条数*/)
    }

    override fun onCreate() {
        super.onCreate()
        // This has to come first, because initUMeng reads AppInfo.isDebug and AppInfo.flavor, and
        // setAlias reads AppInfo.application.
        AppInfo.init(
            this,
            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
            BuildConfig.APPLICATION_ID, BuildConfig.DEBUG, BuildConfig.FLAVOR, BuildConfig.BUILD_TYPE
        )
        ToastUtils.init(this)
        LogUtils.init(false, true)
        // Every image loaded through ImageConfig now passes through UrlFilter, so relative paths
        // from the server resolve.
        ImageConfig.transformer(UrlFilter())
        initUMeng()
    }
}
