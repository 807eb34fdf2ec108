/*
 * Wraps one private SharedPreferences file, named by spName, with typed getters and setters.
 * Getters read straight from prefs. Setters write through a single editor that is created once and
 * reused, and they call apply() after every change.
 */
package app.toast

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

open class SpHelper(app: Application, spName: String)
{
    var prefs: SharedPreferences = app.getSharedPreferences(spName, Context.MODE_PRIVATE)
    /**
     * The editor is bound to the prefs instance present at construction. Reassigning the var prefs
     * later does not redirect writes, which still go to the original file.
     */
    val editor: SharedPreferences.Editor

    init
    {
        editor = prefs.edit()
    }
    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key,defValue)

    fun putLong(key: String, value: Long)
    {
        editor.putLong(key, value)
        editor.apply()
    }

    fun getString(key: String, defValue: String?): String? = prefs.getString(key,defValue)

    fun putBoolean(key: String, value: Boolean?)
    {
        // value must be non-null; !! throws NullPointerException before anything is written.
        editor.putBoolean(key, value!!)
        editor.apply()
    }

    fun putString(key: String, value: String?)
    {
        // A null string removes the key instead of storing it, so a later getString returns the
        // caller's defValue.
        if (value == null)
        {
            editor.remove(key)
        }else
            editor.putString(key, value)
        editor.apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key,defValue)

    fun getFloat(key: String,defValue: Float): Float = prefs.getFloat(key,defValue)

    fun putFloat(key: String, value: Float)
    {
        editor.putFloat(key, value)
        editor.apply()
    }

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key,defValue)

    fun getStringSet(key: String,defValue: Set<String>?): Set<String>? = prefs.getStringSet(key,defValue)

    fun putInt(key: String, value: Int)
    {
        editor.putInt(key, value)
        editor.apply()
    }

    fun remove(key: String)
    {
        editor.remove(key)
        editor.apply()
    }

    fun putStringSet(key: String,value: Set<String>)
    {
        editor.putStringSet(key,value)
        editor.apply()
    }


}
