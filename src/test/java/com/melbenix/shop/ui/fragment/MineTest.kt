/*
 * Robolectric tests of the mine tab for a logged-in user: logging out through settings, deleting
 * favorites one at a time and in a batch, and loading a second page of favorites. setUp runs
 * TestShop.use() and TestShop.login() before each test. Each test then clicks views found by
 * resource id, waits with TestShop.idleUntil on a condition over what is shown, and reads started
 * activities from the application's shadow.
 */
package com.melbenix.shop.ui.fragment

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.MainActivity
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.FavoritesActivity
import com.melbenix.shop.ui.activity.SettingActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The mine tab logged in, its favorites and settings' log out, after which the tab leads to login. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * A getter, so each read returns the application of the running test rather than one kept at
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
    }

    private fun mine(): View {
        val mine = TestShop.mineTab()
        // Returns only once the text 演示用户 is visible, so later clicks act on a loaded profile.
        TestShop.idleUntil("the profile") { TestShop.visibleTexts(mine).contains("演示用户") }
        return mine
    }

    @Test
    fun settingsLogOutLeavesTheMineTabLoggedOut() {
        mine().findViewById<View>(R.id.iv_topbar_right_2).performClick()
        val settings = TestShop.open(SettingActivity::class.java)
        settings.findViewById<View>(R.id.tv_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestShop.idleUntil("the log out") { !MelbenixApplication.isLogin() }
        val loggedOut = TestShop.mineTab()
        assertEquals("登录/注册", loggedOut.findViewById<android.widget.TextView>(R.id.tv_nick).text.toString())
        loggedOut.findViewById<View>(R.id.iv_avatar).performClick()
        // Once logged out, the avatar starts the login screen instead of the profile.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun favoritesDeleteOneAndBatchDelete() {
        TestShop.newUser() // favorites of its own
        // blockingFirst waits for each add, so all three favorites exist before the list opens.
        for (id in listOf("g1", "g2", "g3")) NetworkManager.favoriteApi().addFavorite(id).blockingFirst()
        val menu = TestShop.mineTab().findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the menu") { menu.childCount > 0 }
        // The favorites entry is found by its visible text 收藏夹, not by its position in the menu.
        val fav = (0 until menu.childCount).map { menu.getChildAt(it) }.first { TestShop.visibleTexts(it).contains("收藏夹") }
        fav.performClick()
        val favorites = TestShop.open(FavoritesActivity::class.java)
        val rv = favorites.findViewById<RecyclerView>(R.id.rv)
        // Counts goods names among the texts of the attached rows and ignores every other label.
        fun names() = (0 until rv.childCount).flatMap { TestShop.visibleTexts(rv.getChildAt(it)) }.filter { it in TestShop.goodsNames }
        TestShop.idleUntil("the favorites") { names().size == 3 }

        rv.getChildAt(0).findViewById<View>(R.id.iv_delete).performClick()
        TestShop.idleUntil("one deleted") { names().size == 2 }

        favorites.findViewById<View>(R.id.tv_topbar_right).performClick()
        favorites.findViewById<View>(R.id.tv_select_all).performClick()
        favorites.findViewById<View>(R.id.tv_delete).performClick()
        TestShop.idleUntil("all deleted") { names().isEmpty() }
        // Also checks the first page through the API, so clearing only the list on screen would
        // fail.
        assertTrue(NetworkManager.favoriteApi().listFavorite(1).blockingFirst().data?.list.isNullOrEmpty())
        assertFalse(favorites.findViewById<View>(R.id.ll_edit).isShown)
    }

    @Test
    fun favoritesLoadTheNextPageAtTheirEnd() = TestShop.withCopies("goods", "g1", 31) { ids ->
        TestShop.newUser()
        ids.forEach { NetworkManager.favoriteApi().addFavorite(it).blockingFirst() }
        FavoritesActivity.launch(TestShop.host())
        val rv = TestShop.open(FavoritesActivity::class.java).findViewById<RecyclerView>(R.id.rv)
        // Counts the adapter's data rather than attached children, because only the rows that fit
        // on screen are attached.
        val rows = { (rv.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size }
        TestShop.idleUntil("the first page") { rows() == 30 }
        // The last position is the load-more row after the first 30 of the 31 favorites. Binding
        // it makes the adapter's autoLoadMore request the next page, which brings the 31st.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        TestShop.idleUntil("the second page") { rows() == 31 }
    }
}
