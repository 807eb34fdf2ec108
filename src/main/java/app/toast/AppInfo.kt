/*
 * Holds app-wide application and build values that only init can write, because every setter is
 * private. Reading a lateinit property before init throws UninitializedPropertyAccessException,
 * while versionCode and isDebug read 0 and false until then. A later call to init overwrites every
 * value.
 */
package app.toast

import android.app.Application

object AppInfo {
    @JvmStatic
    lateinit var application: Application
        private set
    @JvmStatic
    lateinit var versionName: String
        private set
    @JvmStatic
    var versionCode = 0
        private set
    @JvmStatic
    lateinit var applicationId: String
        private set
    @JvmStatic
    var isDebug = false
        private set
    @JvmStatic
    lateinit var flavor: String
        private set
    @JvmStatic
    lateinit var buildType: String
        private set

    @JvmStatic
    @JvmName("getTypedApplication")
    fun <T : Application> getApplication(): T
    {
        // The cast is unchecked. T is taken from the caller's expected type and is not verified
        // here.
        return application as T
    }

    @JvmStatic
    fun init(
        app: Application,
        versionName: String,
        versionCode: Int,
        applicationId: String,
        isDebug: Boolean,
        flavor: String,
        buildType: String
    ) {
        this.application = app
        this.versionName = versionName
        this.versionCode = versionCode
        this.applicationId = applicationId
        this.isDebug = isDebug
        this.flavor = flavor
        this.buildType = buildType
    }
}
