/*
 * Top-level helpers build group-buy state through the app's API. The Robolectric tests drive the
 * two pages of GroupShoppingActivity. shopper writes to the logged-in user, so it must run after a
 * login. newGroup calls shopper, submits an order for one s8a, pays it unless told not to, and
 * returns the first group from my groups. The tests open the activity on a page index, find that
 * page's fragment by class and read its view. The home page is checked for category tabs and the
 * category panel. The mine page is checked for tab counts, a ticking countdown, the shared invite
 * QR and the row tap.
 */
package com.melbenix.shop.ui.activity.group

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.google.android.material.tabs.TabLayout
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.bean.ClearanceBean
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.ui.fragment.group.GroupShoppingHomeFragment
import com.melbenix.shop.ui.fragment.group.MyGroupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Gives the logged-in user a default address and an approved customs declarant (g8 crosses the border): the declarant. */
internal fun shopper(): ClearanceBean {
    NetworkManager.addressApi().addAddress("王五", "13900000002", "110000", "北京市", "110100", "北京市", "110101", "东城区", "长安街3号", 1).blockingFirst()
    NetworkManager.clearanceApi().addClearance("王五", "110101199001011234", "upload/img/id1.png", "upload/img/id2.png").blockingFirst()
    // Takes the first declarant on page 1, which is the one just added when the user has no other.
    return NetworkManager.clearanceApi().getClearanceList(1).blockingFirst().data!!.list!!.first()
}

/** The logged-in user opens a group of g8 through the app's API; [pay]: with the balance. Answers the group's id. */
internal fun newGroup(pay: Boolean = true): String {
    // shopper runs first, so the order has both an address and a declarant id.
    val id = TestShop.submitOrder("s8a" to 1, type = 2, clearance = shopper().id)
    if (pay) TestShop.payFromBalance(id)
    // Reads the id from the first entry of a one-item page of my groups.
    return NetworkManager.groupApi().getMyGroupList(1, 1).blockingFirst().data!!.list!!.first().id!!
}

/** The group shop: its home with categories and paged goods, my groups with their tabs, countdowns and invite QR. */
@RunWith(RobolectricTestRunner::class)
class GroupShoppingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        TestShop.login()
    }

    private fun open(page: Int): GroupShoppingActivity {
        GroupShoppingActivity.start(TestShop.host(), page)
        // Builds the activity from the intent its start helper launched, so the page extra reaches
        // it.
        return Robolectric.buildActivity(GroupShoppingActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
    }

    /**
     * Returns the view of the first attached fragment of the given class. first throws if there is
     * none.
     */
    private fun page(shop: GroupShoppingActivity, cls: Class<*>) = shop.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()

    @Test
    fun groupHomeShowsEachCategorysGoods() {
        val home = page(open(0), GroupShoppingHomeFragment::class.java)
        val tabs = home.findViewById<TabLayout>(R.id.tab_layout)
        // Waits for the first category's goods before reading the tabs.
        TestShop.idleUntil("the first category's goods") { TestShop.visibleTexts(home, true).contains("南风复合维生素 120粒") }
        assertEquals(listOf("热门拼团", "母婴拼团"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // A goods name from the second category must not be shown before its tab is chosen.
        assertFalse(TestShop.visibleTexts(home, true).contains("婴儿温和洗发沐浴露 500ml"))

        home.findViewById<View>(R.id.iv_arrow).performClick() // the category panel
        val panel = home.findViewById<RecyclerView>(R.id.rv_category)
        // Idling lays out the opened panel, so that child 1 exists before it is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        panel.getChildAt(1).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Choosing a category hides the panel and selects the matching tab, index 1 here.
        assertFalse(panel.isShown)
        assertEquals(1, tabs.selectedTabPosition)
        val shown = TestShop.visibleTexts(home, true)
        // The message lists every shown text if the assertion fails.
        assertTrue(shown.toString(), shown.containsAll(listOf("婴儿温和洗发沐浴露 500ml", "2人团", "55.00", "没有更多了")))
        TestShop.tap(home, "婴儿温和洗发沐浴露 500ml")
        val goods = shadowOf(app).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, goods.component?.className)
        assertEquals("g8", goods.getStringExtra("goodsId"))
    }

    @Test
    fun myGroupsCountEachTabCountDownAndShareTheInviteQr() {
        val groupId = newGroup()
        val shop = open(GroupShoppingActivity.PAGE_MINE)
        val mine = page(shop, MyGroupFragment::class.java)
        val tabs = mine.findViewById<TabLayout>(R.id.tab_layout)
        val total = NetworkManager.groupApi().getMyGroupList(1, 1).blockingFirst().data!!.total
        // The expected count comes from the API's total, so the check holds however many open
        // groups the user has.
        TestShop.idleUntil("the tab counts") { tabs.getTabAt(0)!!.text == "拼团中($total)" }
        // Row 0 in the list on the pager's first page.
        val row = (mine.findViewById<ViewGroup>(R.id.vp).getChildAt(0) as RecyclerView).getChildAt(0)
        assertTrue(TestShop.visibleTexts(row).containsAll(listOf("婴儿温和洗发沐浴露 500ml", "55.00", "邀请好友")))
        val countdown = row.findViewById<TextView>(R.id.tv_countdown)
        val before = countdown.text.toString()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // After 2 seconds of looper time the countdown text must have changed.
        assertNotEquals(before, countdown.text.toString())

        row.findViewById<View>(R.id.tv_invite).performClick()
        TestShop.idleUntil("the share sheet") { ShadowDialog.getLatestDialog() is ShareDialog }
        // Sharing to chat also wraps a PNG, whose stream is read back below.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_wx).performClick()
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", shared.type)
        val qr = BitmapFactory.decodeStream(app.contentResolver.openInputStream(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)) // unclosed: closing it fails under Robolectric
        // Copies every pixel into an ARGB array with a row stride equal to the width, as
        // RGBLuminanceSource expects.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val link = com.google.zxing.qrcode.QRCodeReader().decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(com.google.zxing.RGBLuminanceSource(qr.width, qr.height, px))),
            mapOf(com.google.zxing.DecodeHintType.PURE_BARCODE to true)).text // the picture is the code alone
        // The QR must decode to the join path carrying both g8 and this group's id.
        assertTrue(link, link.endsWith("melbenix/appAction/joinGroupShop?productId=g8&id=$groupId"))

        // Tapping the row opens the group detail for the same group id.
        row.performClick()
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(GroupDetailActivity::class.java.name, detail.component?.className)
        assertEquals(groupId, detail.getStringExtra("groupId"))
    }
}
