/*
 * Robolectric tests open logistics from the to-be-received tab of the order list and compare the
 * logistics screens with the logistics API. setUp prepares the test shop and logs in through
 * Orders. Each test ships an order with Orders.shipped, taps its logistics button through
 * logisticsOf, and checks which activity was launched. One package leads straight to
 * ExpressDetailActivity, which record builds and checks. An order split across warehouses leads to
 * ExpressMultipleActivity, where each package row opens its own record. Every nextStartedActivity
 * read takes the next launch off Robolectric's queue, so reads must follow the order of launches.
 */
package com.melbenix.shop.ui.activity.express

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.order.OrderListActivity.Index
import com.melbenix.shop.ui.activity.order.Orders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Logistics from the order list: one package's record (copy its number), and the packages of an order shipped in several. */
@RunWith(RobolectricTestRunner::class)
class ExpressTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestShop.use()
        Orders.login()
    }

    /**
     * Opens the Index.BE_RECEIVED tab, finds the order's row on its page and taps the row's
     * logistics button. The order therefore has to be listed in that tab.
     */
    private fun logisticsOf(orderId: String) =
        Orders.row(Orders.page(Orders.open(Index.BE_RECEIVED).get(), Index.BE_RECEIVED), orderId).findViewById<View>(R.id.tv_logistics).performClick()

    /**
     * Checks that the last launch was the detail screen and builds it from that exact intent, so
     * its extras reach it. It then waits for two record rows, the count both tests rely on.
     */
    private fun record(): ExpressDetailActivity {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ExpressDetailActivity::class.java.name, next.component?.className)
        val detail = Robolectric.buildActivity(ExpressDetailActivity::class.java, next).setup().visible().get()
        TestShop.idleUntil("the record") { detail.findViewById<RecyclerView>(R.id.rv).childCount == 2 }
        return detail
    }

    @Test
    fun onePackageShowsItsRecordAndCopiesTheNumber() {
        val id = Orders.shipped()
        logisticsOf(id)
        val detail = record()
        // Fetches the same package by the order's logisticsId, so the screen's fields can be
        // compared with server data.
        val pack = NetworkManager.logisticsApi().getLogisticsDetail(Orders.detail(id)!!.logisticsId).blockingFirst().data!!
        assertEquals("运单号：${pack.trackingNumber}", detail.findViewById<TextView>(R.id.tv_express_num).text.toString())
        assertEquals(pack.courierName, detail.findViewById<TextView>(R.id.tv_express_name).text.toString())
        // Texts starting with "20" are filtered out, leaving the two status lines in the order
        // shown.
        assertEquals(listOf("已发货，运单号 ${pack.trackingNumber}", "商家正在打包"),
            TestShop.visibleTexts(detail.findViewById(R.id.rv)).filter { !it.startsWith("20") })
        // Copying should place the tracking number as the first clip item on the system clipboard.
        detail.findViewById<View>(R.id.tv_copy).performClick()
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        assertEquals(pack.trackingNumber,
            (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun anOrderShippedInTwoPackagesListsBothAndOpensEach() {
        NetworkManager.clearanceApi().addClearance("赵六", "110101199202021234", "f.jpg", "b.jpg").blockingFirst()
        // The declarant is found by its real name, since the first item on page 1 need not be it.
        val declarant = NetworkManager.clearanceApi().getClearanceList(1).blockingFirst().data!!.list!!.first { it.realName == "赵六" }.id
        val id = Orders.shipped("g10/s10a", "g1/s1a", clearanceId = declarant) // domestic and cross-border warehouses
        logisticsOf(id)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ExpressMultipleActivity::class.java.name, next.component?.className)
        val packs = Robolectric.buildActivity(ExpressMultipleActivity::class.java, next).setup().visible().get()
        val rv = packs.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the packages") { TestShop.visibleTexts(rv).contains("包裹2") }
        val texts = TestShop.visibleTexts(rv)
        // Keeping only package headers and known goods names shows that each package lists its own
        // goods, in package order.
        assertEquals(listOf("包裹1", "果园时光每日坚果 30包", "包裹2", "牧云婴儿配方奶粉1段 900g"),
            texts.filter { it.startsWith("包裹") || it in TestShop.goodsNames })
        // Tapping the second package opens its record through the same record helper.
        TestShop.tap(rv, "包裹2")
        val second = record()
        // The order's own logisticsId is taken as the first package. The second record's number,
        // with its prefix removed, must differ from it.
        val first = Orders.detail(id)!!.logisticsId
        assertNotEquals(NetworkManager.logisticsApi().getLogisticsDetail(first).blockingFirst().data!!.trackingNumber,
            second.findViewById<TextView>(R.id.tv_express_num).text.toString().removePrefix("运单号："))
    }
}
