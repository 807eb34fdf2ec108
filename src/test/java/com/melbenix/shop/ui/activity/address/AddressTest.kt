/*
 * Exercises the address book screens against the test shop, logged in as a fresh phone number for
 * each test. Addresses are seeded straight through the address API by add, and server() reads page
 * 1 back, so each UI step is checked against what was stored. row finds a list row by its shown
 * name among the laid-out children. pickRegion taps one level of the region dialog once its names
 * have loaded. The tests cover the full edit flow, pick mode returning a result intent, paging at
 * the list's end and the order in which the form refuses empty fields.
 */
package com.melbenix.shop.ui.activity.address

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.adapter.AddressListAdapter
import com.melbenix.shop.bean.AddressBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The address book: list, set default, edit, delete, add with the region picker; pick mode returns the tapped address. */
@RunWith(RobolectricTestRunner::class)
class AddressTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        // The tail is 1000 plus nanoTime modulo 9000, e.g. a nanoTime ending in 9123 gives 123 +
        // 1000 and the phone 13700001123.
        TestShop.loginAs("1370000" + (1000 + System.nanoTime() % 9000))
    }

    /**
     * Arguments run name, phone, then province, city and district as id and name pairs, the street
     * line and a trailing 0; blockingFirst waits for the server's answer.
     */
    private fun add(name: String) = NetworkManager.addressApi().addAddress(name, "13900000002", "110000", "北京市", "110100",
        "北京市", "110101", "东城区", "长安街1号", 0).blockingFirst()

    /**
     * Reads page 1 only; a missing data or list reads as an empty list.
     */
    private fun server(): List<AddressBean> = NetworkManager.addressApi().list(1).blockingFirst().data?.list.orEmpty()

    /**
     * Only children the RecyclerView has laid out are searched, so a row scrolled off screen reads
     * as null just like a deleted one.
     */
    private fun row(rv: RecyclerView, name: String): View? =
        (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == name }

    private fun pickRegion(name: String) {
        val dialog = ShadowDialog.getLatestDialog()
        // Each level's names appear asynchronously; tapping before they show would find nothing to
        // tap.
        TestShop.idleUntil("the region $name") { TestShop.visibleTexts(dialog.window!!.decorView).contains(name) }
        TestShop.tap(dialog.window!!.decorView, name)
    }

    @Test
    fun setDefaultEditDeleteAndAddWithTheRegionPicker() {
        add("张三"); add("王五")
        AddressListActivity.start(TestShop.host())
        // The controller is kept so the list can be cycled through stop and restart later to make
        // it reload.
        val ctl = Robolectric.buildActivity(AddressListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
        val list = ctl.get()
        val rv = list.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the addresses") { row(rv, "张三") != null && row(rv, "王五") != null }

        row(rv, "王五")!!.findViewById<View>(R.id.layout_default).performClick()
        // The wait is on the server, not the UI, since the tap only sends the request.
        TestShop.idleUntil("the default on the server") { server().first { it.consignee == "王五" }.isDefault }

        row(rv, "张三")!!.findViewById<View>(R.id.tv_edit).performClick()
        val edit = TestShop.open(AddAddressActivity::class.java)
        // The region line joins the three names with no separator; its appearance means the
        // address being edited has loaded into the form.
        TestShop.idleUntil("the address loaded") { edit.findViewById<TextView>(R.id.tv_area).text == "北京市北京市东城区" }
        edit.findViewById<TextView>(R.id.et_name).text = "张三丰"
        edit.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the edit saved") { edit.isFinishing }
        // Only the name was changed, so the street line must survive the save.
        assertEquals("长安街1号", server().first { it.consignee == "张三丰" }.address)

        row(rv, "王五")!!.findViewById<View>(R.id.tv_delete).performClick()
        TestShop.idleUntil("the row deleted") { row(rv, "王五") == null }
        assertTrue(server().none { it.consignee == "王五" })

        list.findViewById<View>(R.id.tv_topbar_right).performClick()
        val form = TestShop.open(AddAddressActivity::class.java)
        form.findViewById<TextView>(R.id.et_name).text = "李雷"
        form.findViewById<TextView>(R.id.et_phone).text = "13900000003"
        form.findViewById<TextView>(R.id.et_address).text = "科技园1栋"
        form.findViewById<View>(R.id.tv_area).performClick()
        // Each call reads the latest dialog again, so it works whether a level reuses the dialog
        // or opens a new one.
        pickRegion("广东省"); pickRegion("深圳市"); pickRegion("南山区")
        assertEquals("广东省深圳市南山区", form.findViewById<TextView>(R.id.tv_area).text.toString())
        form.findViewById<View>(R.id.btn_save).performClick()
        TestShop.idleUntil("the new address saved") { form.isFinishing }
        val saved = server().first { it.consignee == "李雷" }
        // The ids saved are the ones behind the names tapped, in province, city, district order.
        assertEquals(listOf("440000", "440300", "440305"), listOf(saved.provinceId, saved.cityId, saved.districtId))
        // The new address was added from another screen; the test relies on the list reloading
        // when it comes back to the front.
        ctl.pause().stop().restart().start().resume()
        TestShop.idleUntil("the list reloaded") { row(rv, "李雷") != null }
    }

    @Test
    fun pickModeReturnsTheTappedAddress() {
        add("韩梅梅")
        val id = server().first { it.consignee == "韩梅梅" }.id
        // Starting for a result with request code 201 opens the list in pick mode.
        AddressListActivity.startForResult(TestShop.host(), 201, null)
        val pick = TestShop.open(AddressListActivity::class.java)
        val rv = pick.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the addresses") { row(rv, "韩梅梅") != null }
        // Pick mode hides the row's delete action.
        assertTrue(!row(rv, "韩梅梅")!!.findViewById<View>(R.id.tv_delete).isShown)
        row(rv, "韩梅梅")!!.performClick()
        // The tap finishes the screen at once, so no waiting is needed before reading the result.
        assertTrue(pick.isFinishing)
        val picked = AddressListActivity.parseResult(shadowOf(pick).resultIntent)!!
        assertEquals(listOf(id, "韩梅梅"), listOf(picked.id, picked.consignee))
    }

    @Test
    fun theListLoadsTheNextPageAtItsEnd() {
        // 31 addresses is one more than the first page's 30, so exactly one lands on page 2.
        repeat(31) { add("第${it + 1}位") }
        AddressListActivity.start(TestShop.host())
        val rv = TestShop.open(AddressListActivity::class.java).findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as AddressListAdapter
        TestShop.idleUntil("page 1") { adapter.data.size == 30 }
        // Scrolling to the last row is what triggers loading the next page.
        rv.scrollToPosition(adapter.itemCount - 1)
        TestShop.idleUntil("page 2") { adapter.data.size == 31 }
        // A second scroll to the end, then idling, checks that no further load duplicates or
        // reorders the 31 rows.
        rv.scrollToPosition(adapter.itemCount - 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals((1..31).map { "第${it}位" }, adapter.data.map { it.consignee })
    }

    @Test
    fun emptyFieldsAreRefusedOneByOne() {
        AddAddressActivity.start(TestShop.host())
        val form = TestShop.open(AddAddressActivity::class.java)
        val save = form.findViewById<View>(R.id.btn_save)
        // Each tap stops at the first empty field, so the toast moves on as fields are filled:
        // name, then phone, then region.
        save.performClick()
        assertEquals("请输入收货人姓名", ShadowToast.getTextOfLatestToast())
        form.findViewById<TextView>(R.id.et_name).text = "无名"
        save.performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        form.findViewById<TextView>(R.id.et_phone).text = "13900000004"
        save.performClick()
        assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast())
        // Refused saves leave the form open and send nothing to the server.
        assertTrue(!form.isFinishing)
        assertNull(server().firstOrNull { it.consignee == "无名" })
    }
}
