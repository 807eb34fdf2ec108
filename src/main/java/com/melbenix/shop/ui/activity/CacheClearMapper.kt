/*
 * Maps a weakly held Context to Unit after clearing Glide's memory cache, or to null once the
 * context has been collected; callers share the single instance.
 */
package com.melbenix.shop.ui.activity

import android.content.Context
import com.bumptech.glide.Glide
import io.reactivex.functions.Function
import java.lang.ref.WeakReference

class CacheClearMapper : Function<WeakReference<Context>, Unit?> {

    companion object {
        val instance = CacheClearMapper()
    }


    override fun apply(t: WeakReference<Context>): Unit? {
        return clearCache(t)
    }

    private fun clearCache(weakContext: WeakReference<Context>): Unit? {
        val context = weakContext.get()
        if (context != null) {
            // Glide requires clearMemory on the main thread, so the settings chain applies this
            // after observeOnMain.
            Glide.get(context).clearMemory()
            return Unit
        }
        return null
    }
}
