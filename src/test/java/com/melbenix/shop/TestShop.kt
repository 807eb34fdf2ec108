package com.melbenix.shop

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.network.NetworkManager
import com.google.gson.JsonParser
import com.melbenix.shop.bean.CartGoodsBean
import com.melbenix.shop.server.ShopServer
import com.melbenix.shop.server.Store
import com.melbenix.shop.utils.SpHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The shop server replacement, started once per test sandbox on a free local port, and the app pointed at it. */
object TestShop {
    val store: Store = Store.load(File("stubs/server/catalogue.json"))
    val baseUrl: String = ShopServer(store).run { start(0); baseUrl() }
    val goodsNames: List<String> = JsonParser.parseString(File("stubs/server/catalogue.json").readText())
        .asJsonObject["goods"].asJsonArray.map { it.asJsonObject["name"].asString }

    /** A fresh install pointed at the server; [update]: whether the server offers a newer version than the app's. */
    fun use(update: Boolean = false) {
        SpHelper.prefs.edit().clear().commit() // a fresh install: the app's preferences object outlives each test's app
        System.setProperty("shop.baseUrl", baseUrl)
        if (update) System.clearProperty("shop.appVersion") else System.setProperty("shop.appVersion", "14")
    }

    /** Runs the main looper until [done] holds (answers arrive on OkHttp's threads); fails after 15 s. */
    fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Every shown TextView's text, in layout order; [onScreen]: only what lies inside the window now. */
    fun visibleTexts(view: View, onScreen: Boolean = false): List<String> = when {
        !view.isShown || onScreen && !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it), onScreen) }
        else -> emptyList()
    }

    /** Logs the demo account in the way the app does: its own login call, then MelbenixApplication.onLogin. */
    fun login() = MelbenixApplication.onLogin(NetworkManager.mineApi().loginByPassword("demo", "123456").blockingFirst().data)

    /** The logged-in user's cart rows on the server, read through the app's API. */
    fun cart(): List<CartGoodsBean> = NetworkManager.cartApi().getCartDetail().blockingFirst().data?.products.orEmpty()

    /** Logs in with an empty cart. */
    fun loginWithEmptyCart() {
        login()
        cart().takeIf { it.isNotEmpty() }?.let { rows -> NetworkManager.cartApi().remove(rows.joinToString(",") { it.id!! }).blockingFirst() }
    }

    /** A screen to call the app's launch helpers from (they start activities from an activity's context). */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
}
