package com.melbenix.shop.ui.activity

import android.content.Context
import g.c.a.c_2
import h.a.x0.o_2
import java.lang.ref.WeakReference

class CacheClearMapper : o_2<WeakReference<Context>, Unit?> {

    companion object {
        val instance = CacheClearMapper()
    }


    /**
     * Returns null if the context has been collected, otherwise Unit after its main-thread step.
     */
    override fun a(t: WeakReference<Context>): Unit? {
        return clearCache(t)
    }

    private fun clearCache(weakContext: WeakReference<Context>): Unit? {
        val context = weakContext.get()
        if (context != null) {
            c_2.a(context).b()
            return Unit
        }
        return null
    }
}
