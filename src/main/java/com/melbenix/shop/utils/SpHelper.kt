/*
 * Keeps app settings and cached data in key-value storage. Flags, version numbers, cached home
 * data, ad lists and search history go through the base helper's inherited get/put/remove methods,
 * and objects are stored as JSON text by a lazily created Gson. Phone, user id and token go
 * through a separate Tray AppPreferences store instead. Most setters remove the key when given
 * null (or empty, for strings), so the getters fall back to their defaults.
 */
package com.melbenix.shop.utils

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melbenix.shop.bean.AdBean
import com.melbenix.shop.bean.HomeDataBean
import app.toast.AppInfo
import app.toast.SpHelper as BaseSpHelper
import net.grandcentrix.tray.AppPreferences
import java.lang.reflect.Type

object SpHelper : BaseSpHelper(AppInfo.application, "zxgcqiwdk") {

    private const val KEY_SEARCH_HISTORY = "asdfffaasd"

    private const val KEY_TOKEN = "asdfffaasds"

    private const val KEY_PHONE = "asdfffaasdsd"

    /**
     * 主页的缓存
     */
    private const val KEY_HOME_DATA = "asdfffaasdsds"

    /**
     * 主页广告的缓存
     */
    private const val KEY_HOME_AD_TOP = "asdfffaasdsdssd"

    /**
     * 主页广告的缓存
     */
    private const val KEY_HOME_AD_MIDDLE = "asdfffaasdsdss"

    private const val KEY_VERSION_CODE = "asdfffaasdsdssds"

    private const val KEY_USER_ID = "asdfffaasdsdssdsfs"

    private const val KEY_IGNORE_VERSION = "asdfffaasdsdssdsfss"

    private const val KEY_NEED_SHOW_PRIVACY = "asdfffaasdsdssdsfssav1"

    /**
     * One Gson instance, shared by putObject, getObject and the search-history methods.
     */
    private val gson by lazy {
        Gson()
    }

    /**
     * Phone, user id and token are read and written only here, apart from the other values.
     */
    private val appPreferences by lazy {
        AppPreferences(AppInfo.application)
    }

    var isNeedShowPrivacy : Boolean
        // Defaults to true, so the privacy prompt shows until false is stored.
        get() = getBoolean(KEY_NEED_SHOW_PRIVACY,true)
        set(value) {
            putBoolean(KEY_NEED_SHOW_PRIVACY,value)
        }

    fun isIgnoreVersion(version : Int?) : Boolean {
        // A null version never counts as ignored. With nothing stored, the default -999 is
        // compared. For example, after setIgnoreVersion(12), isIgnoreVersion(12) is true and
        // isIgnoreVersion(13) is false.
        version ?: return false
        return version == getInt(KEY_IGNORE_VERSION,-999)
    }

    fun setIgnoreVersion(version : Int?) {
        // Passing null clears the ignored version, so isIgnoreVersion is then false for any real
        // version number.
        if(version == null) {
            remove(KEY_IGNORE_VERSION)
        } else {
            putInt(KEY_IGNORE_VERSION,version)
        }
    }

    var versionCode : Int
        get() = getInt(KEY_VERSION_CODE,0)
        set(value) {
            putInt(KEY_VERSION_CODE,value)
        }

    fun getHomeData() : HomeDataBean? {
        // Each read resets rushCountdown to 0L, so a countdown saved with the cache is never
        // handed back.
        return getObject<HomeDataBean>(KEY_HOME_DATA, object : TypeToken<HomeDataBean>() {}.type, null)?.apply { rushCountdown = 0L }
    }

    fun setHomeData(value : HomeDataBean?) {
        if (value == null) {
            remove(KEY_HOME_DATA)
        } else {
            putObject(KEY_HOME_DATA, value)
        }
    }

    fun getHomeAdMiddle() : List<AdBean>? {
        // Returns null both when nothing is cached and when the stored JSON fails to parse.
        return getObject<List<AdBean>>(KEY_HOME_AD_MIDDLE, object : TypeToken<List<AdBean>>() {}.type, null)
    }

    fun setHomeAdMiddle(value : List<AdBean>?) {
        if (value == null) {
            remove(KEY_HOME_AD_MIDDLE)
        } else {
            putObject(KEY_HOME_AD_MIDDLE, value)
        }
    }

    fun getHomeAdTop() : List<AdBean>? {
        return getObject<List<AdBean>>(KEY_HOME_AD_TOP, object : TypeToken<List<AdBean>>() {}.type, null)
    }

    fun setHomeAdTop(value : List<AdBean>?) {
        if (value == null) {
            remove(KEY_HOME_AD_TOP)
        } else {
            putObject(KEY_HOME_AD_TOP, value)
        }
    }

    var phone : String?
        get() = appPreferences.getString(KEY_PHONE,"")
        set(value) {
            // Null or empty clears the key, so phone then reads "".
            if (TextUtils.isEmpty(value)) {
                appPreferences.remove(KEY_PHONE)
            } else {
                appPreferences.put(KEY_PHONE,value)
            }
        }

    /**
     * Same as phone: null or empty removes the key, and the getter then returns "".
     */
    var userId : String?
        get() = appPreferences.getString(KEY_USER_ID,"")
        set(userId) {
            if (TextUtils.isEmpty(userId)) {
                appPreferences.remove(KEY_USER_ID)
            } else {
                appPreferences.put(KEY_USER_ID,userId)
            }
        }

    var token : String?
        get() = appPreferences.getString(KEY_TOKEN, "")
        set(value) {
            if (TextUtils.isEmpty(value)) {
                appPreferences.remove(KEY_TOKEN)
            } else {
                appPreferences.put(KEY_TOKEN,value)
            }
        }

    fun getSearchHistory() : MutableList<String> {
        return try {
            // With no stored history, the default "[]" parses to an empty list. Any parse failure
            // also gives a fresh empty list.
            gson.fromJson(getString(KEY_SEARCH_HISTORY, "[]"),
                object : TypeToken<MutableList<String>>() {}.type)
        } catch (e: Exception) {
            e.printStackTrace()
            arrayListOf()
        }
    }

    fun addSearchHistory(value : String?) {
        if (value.isNullOrEmpty()) {
            return
        }
        val history = getSearchHistory()
        // Removing the value before inserting it at index 0 moves a repeated term to the front
        // instead of duplicating it. For example, ["a","b","c"] plus "b" becomes ["b","a","c"].
        history.remove(value)
        history.add(0,value)
        // Keeps at most ten entries by dropping the oldest from the end, so an eleventh entry
        // pushes out the last one.
        while (history.size > 10) {
            history.removeAt(history.size-1)
        }
        putString(KEY_SEARCH_HISTORY,gson.toJson(history))
    }

    fun cleanSearchHistory() {
        // Once the key is removed, getSearchHistory falls back to "[]" and returns an empty list.
        remove(KEY_SEARCH_HISTORY)
    }

    // 以 JSON 形式存取
    private fun <T : Any> putObject(key: String, value: T) {
        putString(key, gson.toJson(value))
    }

    private fun <T : Any> getObject(
        key: String,
        type: Type,
        defValue: T? = null
    ) : T? {
        // A missing key returns defValue. A parse error, however, returns null rather than
        // defValue.
        val json = getString(key,null) ?: return defValue
        return try {
            gson.fromJson(json,type) as T
        } catch (e : Exception) {
            e.printStackTrace()
            null
        }
    }
}
