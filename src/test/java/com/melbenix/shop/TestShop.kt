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
        app.toast.ActivityStack.getStack().clear() // and a fresh process: no screens, the pop-up ad not yet shown
        MainActivity.canShowPopAd = true
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear() // and the file provider's roots lie in this test's folders, not the last one's
        MelbenixApplication.onLogout() // the login is kept apart from the preferences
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

    /** Logs the demo user in on the login screen the app has just opened (the next started activity). */
    fun loginOnScreen(): com.melbenix.shop.ui.activity.login.LoginActivity {
        val next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        val login = org.robolectric.Robolectric.buildActivity(com.melbenix.shop.ui.activity.login.LoginActivity::class.java, next).setup().get()
        login.findViewById<View>(R.id.tv_by_password).performClick()
        login.findViewById<TextView>(R.id.et_user_name).text = "demo"
        login.findViewById<TextView>(R.id.et_password).text = "123456"
        login.findViewById<android.widget.CheckBox>(R.id.cb_protocol).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        idleUntil("the login") { login.isFinishing }
        return login
    }

    /** Taps the view showing [text] (or the clickable view holding it) under [root]. */
    fun tap(root: View, text: String) {
        var v: View? = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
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

    /** Logs in (or signs up) the account of [mobile] with an SMS code, the way the app's code login does: a user of one test. */
    fun loginAs(mobile: String, login: Boolean = true) {
        NetworkManager.mineApi().sendSmsCode(mobile, 1).blockingFirst()
        val user = NetworkManager.mineApi().loginByCode(mobile, store.smsCode(mobile, 1)).blockingFirst().data
        if (login) MelbenixApplication.onLogin(user)
    }

    /** An order of [goods] (spec id to quantity; goods gN have skus sNa…) of [type] (1, or 2 for a group) for the logged-in
     *  user, quoted and submitted to the default address through the app's API; its id. */
    fun submitOrder(vararg goods: Pair<String, Int>, type: Int = 1, clearance: String? = null): String {
        val json = goods.joinToString(",", "[", "]") { """{"productId":"g${it.first.drop(1).dropLast(1)}","specId":"${it.first}","quantity":${it.second}}""" }
        val receiver = NetworkManager.orderApi().prepareOrder(json, null, null, null, type, null, null).blockingFirst().data?.defaultReceiver?.id
        return NetworkManager.orderApi().submitOrder(json, receiver, null, null, type, null, null, clearance, "").blockingFirst()
            .run { checkNotNull(data) { errorMessage } }.id!!
    }

    /** Pays [orderId] from the logged-in user's balance with the SMS code the server sends, as the pay screen does. */
    fun payFromBalance(orderId: String) {
        val code = NetworkManager.payApi().sendSmsCode().blockingFirst().data?.validationCode
        NetworkManager.payApi().payBalance(orderId, code, null).blockingFirst().run { check(isSuccess) { errorMessage } }
    }

    /** An order of [goods] (as [submitOrder]) for the logged-in user, with an address and a declarant of its own,
     *  submitted and paid with the balance; its id. */
    fun paidOrder(vararg goods: Pair<String, Int>): String {
        NetworkManager.addressApi().addAddress("收货人", "13900000005", "110000", "北京市", "110100", "北京市", "110101", "东城区", "长安街5号", 1).blockingFirst()
        NetworkManager.clearanceApi().addClearance("收货人", "110101199001011234", "upload/a.png", "upload/b.png").blockingFirst()
        val clearance = NetworkManager.clearanceApi().getClearanceList(1).blockingFirst().data!!.list!!.first().id
        return submitOrder(*goods, clearance = clearance).also { payFromBalance(it) }
    }

    /** Picks "从手机相册上传" in the picture menu just shown and answers [screen]'s gallery request with a new PNG; its bytes. */
    fun pickFromGallery(screen: Activity): ByteArray {
        val menu = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        idleUntil("the picture menu") { visibleTexts(menu).contains("从手机相册上传") }
        tap(menu, "从手机相册上传")
        val pick = shadowOf(screen).nextStartedActivityForResult
        check(pick.intent.action == android.content.Intent.ACTION_GET_CONTENT)
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor((0xFF000000 + System.nanoTime() % 0xFFFFFF).toInt()) }
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = android.net.Uri.parse("content://media/external/images/media/${System.nanoTime()}")
        shadowOf(screen.contentResolver).registerInputStreamSupplier(picked) { java.io.ByteArrayInputStream(png) } // read by the upload and the preview
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(picked))
        return png
    }

    /** A new account of its own (an SMS-code login makes it), logged in on the app when [login]; its mobile. */
    fun newUser(login: Boolean = true): String =
        ("16" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')).also { loginAs(it, login) }

    /** The mine tab, opened as MainActivity.launch(ctx, 3) does; the permission request it starts is drained. */
    fun mineTab(): View {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, android.content.Intent(app, MainActivity::class.java).putExtra("tabIndex", 3))
            .setup().visible().get()
        while (shadowOf(app).nextStartedActivity != null) Unit
        return main.supportFragmentManager.fragments.first { it is com.melbenix.shop.ui.fragment.MineFragment }.requireView()
    }

    /** [n] copies of the server's catalogue entry [template] in its map [field] ("goods", "couponTpl"), ids page1…, each
     *  [edit]ed with its number, while [action] runs on their ids; a list long enough for a second page. */
    fun withCopies(field: String, template: String, n: Int, edit: com.google.gson.JsonObject.(Int) -> Unit = {}, action: (List<String>) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val map = Store::class.java.getDeclaredField(field).apply { isAccessible = true }.get(store) as MutableMap<String, com.google.gson.JsonObject>
        val ids = (1..n).map { "page$it" }
        ids.forEachIndexed { i, id -> map[id] = map.getValue(template).deepCopy().apply { addProperty("id", id); edit(i + 1) } }
        try { action(ids) } finally { ids.forEach { map.remove(it) } }
    }

    /** The logged-in user's cart rows on the server, read through the app's API. */
    fun cart(): List<CartGoodsBean> = NetworkManager.cartApi().getCartDetail().blockingFirst().data?.products.orEmpty()

    /** Logs in with an empty cart. */
    fun loginWithEmptyCart() {
        login()
        cart().takeIf { it.isNotEmpty() }?.let { rows -> NetworkManager.cartApi().remove(rows.joinToString(",") { it.id!! }).blockingFirst() }
    }

    /** The screen the app has just started, which must be [cls], created and shown. */
    fun <T : Activity> open(cls: Class<T>): T {
        val next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        org.junit.Assert.assertEquals(cls.name, next.component?.className)
        return Robolectric.buildActivity(cls, next).setup().visible().get()
    }

    /** The goods detail of [goodsId], opened as the app does and loaded. */
    fun goods(goodsId: String): com.melbenix.shop.ui.activity.GoodsDetailActivity {
        com.melbenix.shop.ui.activity.GoodsDetailActivity.start(host(), goodsId)
        val detail = open(com.melbenix.shop.ui.activity.GoodsDetailActivity::class.java)
        idleUntil("the goods $goodsId") { detail.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        return detail
    }

    /** A screen to call the app's launch helpers from (they start activities from an activity's context). */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The exit statuses the app asked for while [action] ran (the process is kept: the test JVM goes on). */
    fun exitsDuring(action: () -> Unit): List<Int> {
        val exits = mutableListOf<Int>()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit")
            }
        })
        try {
            action()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        return exits
    }
}
