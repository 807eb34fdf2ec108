/*
 * Drives the goods detail screen under Robolectric through its favorite toggle, its flash-sale and
 * group forms, its open groups and its stock cap, and checks both the views and what the server
 * then returns. setUp calls TestShop.use() before each test. Most tests then log in, open a goods
 * page with TestShop.goods and click through to the sku bottom sheet. The sheet is read back as
 * the latest shown dialog. A purchase is checked without building the confirm screen: confirmOrder
 * reads the extras of the started intent and parses its productInfo JSON. Favorites and stock are
 * compared with the network APIs, read synchronously through blockingFirst.
 */
package com.melbenix.shop.ui.activity

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import app.purchase.map.EnterSomethingDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.dialog.SkuBottomSheetDialog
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

/** Goods detail: favorite on and off, the flash-sale and group forms with their prices per sku, open and join a group, the stock cap. */
@RunWith(RobolectricTestRunner::class)
class GoodsDetailFormsTest {
    /**
     * A getter, so each access reads the application of the running test; shadowOf(app) on it is
     * where started activities are queued.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    /**
     * toString turns styled text into a plain string so it compares equal to the expected
     * literals.
     */
    private fun GoodsDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Takes the most recently shown dialog, so it must be called right after the click that opens
     * the sheet; the cast fails if another dialog came later, and the assertion fails the test if
     * the sheet was already closed.
     */
    private fun sheet() = (ShadowDialog.getLatestDialog() as SkuBottomSheetDialog).also { assertTrue(it.isShowing) }
    private fun SkuBottomSheetDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Index 0 is the sheet's first action, which the tests use as buy, open group or join,
     * depending on how the sheet was opened.
     */
    private fun SkuBottomSheetDialog.button(index: Int) = findViewById<LinearLayout>(R.id.ll_button)!!.getChildAt(index)

    /** The order the confirm screen was opened for: its type, group and (sku, quantity). */
    private fun confirmOrder(): Triple<Int, String?, Pair<String, Int>> {
        // nextStartedActivity removes the intent from the shadow queue, so confirmOrder checks one
        // started screen per call; a second call sees the next intent or none.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, next.component?.className)
        // single() fails unless the order carries exactly one line; the sku and quantity both come
        // from that one JSON object.
        val line = JsonParser.parseString(next.getStringExtra("productInfo")).asJsonArray.single().asJsonObject
        // orderType reads as 0 when absent, and groupId is null unless a join passes one; the
        // flash-sale test, for example, expects (3, null, "s7a" to 1).
        return Triple(next.getIntExtra("orderType", 0), next.getStringExtra("groupId"), line["specId"].asString to line["quantity"].asInt)
    }

    /**
     * Ids from page 1 of the favorites; a null list counts as empty, so a "not in" check still
     * holds.
     */
    private fun favorites() = NetworkManager.favoriteApi().listFavorite(1).blockingFirst().data!!.list.orEmpty().map { it.id }

    @Test
    fun favoriteOnAndOff() {
        TestShop.login()
        // Deletes g5 first so the star starts unselected whatever an earlier run left; the
        // response is not checked.
        NetworkManager.favoriteApi().deleteFavorite("g5").blockingFirst()
        val detail = TestShop.goods("g5")
        val favorite = detail.findViewById<View>(R.id.tv_add_favorite)
        assertFalse(favorite.isSelected)
        favorite.performClick()
        // Waits for the selected state instead of asserting right after the click, then confirms
        // the change on the server.
        TestShop.idleUntil("the favorite") { favorite.isSelected }
        assertTrue("g5" in favorites())
        favorite.performClick()
        TestShop.idleUntil("the favorite removed") { !favorite.isSelected }
        assertFalse("g5" in favorites())
    }

    @Test
    fun flashSaleFormSellsAtTheRushPriceWithinTheRushLimit() {
        TestShop.login()
        val detail = TestShop.goods("g7")
        // isShown is true only when the view and every ancestor are visible, so this proves the
        // flash-sale block is displayed, not merely inflated.
        assertTrue(detail.findViewById<View>(R.id.tv_rush_price).isShown)
        assertEquals("￥89.00", detail.text(R.id.tv_rush_price))
        assertEquals("￥149.00", detail.text(R.id.tv_rush_original_price))
        assertTrue(detail.findViewById<View>(R.id.cv).isShown)

        detail.findViewById<View>(R.id.btn_buy).performClick()
        val sheet = sheet()
        assertEquals("￥89.00", sheet.text(R.id.tv_price))
        // The quantity starts at 1 and one plus click leaves it at 1, so the rush limit holds the
        // count.
        sheet.findViewById<View>(R.id.iv_plus)!!.performClick() // one per customer
        assertEquals("1", sheet.text(R.id.tv_num))
        sheet.button(0).performClick()
        // Type 3 with the default sku s7a at quantity 1 and no group.
        assertEquals(Triple(3, null, "s7a" to 1), confirmOrder())
    }

    @Test
    fun groupFormShowsThePricesOfTheCheckedSkuAndOpensAGroup() {
        TestShop.login()
        val detail = TestShop.goods("g1")
        assertTrue(detail.findViewById<View>(R.id.ll_group_bottom).isShown)
        // Before a sku is checked, the page's group price and group button show the default sku's
        // group price, and the solo button shows its regular price.
        assertEquals(listOf("￥239.00", "￥268.00", "￥239.00"), listOf(R.id.tv_group_price, R.id.tv_btn_alone_price, R.id.tv_btn_group_price).map { detail.text(it) })

        detail.findViewById<View>(R.id.btn_open_group).performClick()
        val sheet = sheet()
        assertEquals("￥239.00", sheet.text(R.id.tv_price))
        shadowOf(android.os.Looper.getMainLooper()).idle() // the sku chips are laid out
        TestShop.tap(sheet.findViewById(R.id.skuPicker)!!, "3罐装")
        // The sheet price moves to the checked sku's group price.
        assertEquals("￥699.00", sheet.text(R.id.tv_price))
        // Checking a sku in the sheet also updates the page behind it: group price, solo price and
        // the sku label all follow the new sku.
        assertEquals(listOf("￥699.00", "￥768.00", "3罐装"), listOf(R.id.tv_group_price, R.id.tv_btn_alone_price, R.id.tv_sku).map { detail.text(it) })
        sheet.button(0).performClick() // 开团
        // Type 2 with no groupId: opening a group carries no existing group id.
        assertEquals(Triple(2, null, "s1b" to 1), confirmOrder())
    }

    @Test
    fun anotherShopperJoinsAnOpenGroup() {
        // demo opens a group on g8 and pays for it with the balance
        TestShop.login()
        // The first user is given an address and a clearance record before the group order is
        // submitted; the clearance id is passed to submitOrder below.
        NetworkManager.addressApi().addAddress("李四", "13900000001", "110000", "北京市", "110100", "北京市", "110101", "东城区", "长安街2号", 1).blockingFirst()
        // The response data is untyped here, so it is cast to a map to read the new record's id.
        @Suppress("UNCHECKED_CAST")
        val clearance = (NetworkManager.clearanceApi().addClearance("李四", "11010119900101123X", "a.png", "b.png").blockingFirst().data as Map<String, Any>)["id"] as String
        // Submits a type-2 order for one s8a and pays it from the balance.
        TestShop.payFromBalance(TestShop.submitOrder("s8a" to 1, type = 2, clearance = clearance))
        // The first entry of the user's group list is taken as the group just opened; its id is
        // what the join must carry later.
        val groupId = NetworkManager.groupApi().getMyGroupList(1, 1).blockingFirst().data!!.list!!.first().id

        // another shopper sees the group on the goods page and joins it
        val mobile = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        // The number ends in nanoTime's last eight digits, zero-padded, so each run signs up a new
        // shopper; a remainder of 1234 gives 13900001234.
        NetworkManager.mineApi().sendSmsCode(mobile, 1).blockingFirst()
        // The SMS code is read back from the test store, and onLogin switches the app's session to
        // the second shopper before the page opens.
        MelbenixApplication.onLogin(NetworkManager.mineApi().loginByCode(mobile, TestShop.store.smsCode(mobile, 1)).blockingFirst().data)
        val detail = TestShop.goods("g8")
        val groups = detail.findViewById<RecyclerView>(R.id.rv_all_group)
        // The open-group list fills asynchronously, so the test waits for at least one item before
        // it looks for the group.
        TestShop.idleUntil("the open groups") { groups.adapter!!.itemCount > 0 }
        // indexOfFirst gives -1 if the group is not listed, and the view-holder lookup below then
        // returns null and fails the test.
        val position = (groups.adapter as com.melbenix.shop.adapter.group.GoodsDetailGroupAdapter).data.indexOfFirst { it.id == groupId }
        detail.findViewById<View>(R.id.tv_check_all_group).performClick()
        // Idling lets the expanded list lay out its rows so that findViewHolderForAdapterPosition
        // can return the row.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        groups.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.tv_join).performClick()
        val sheet = sheet()
        assertEquals("￥55.00", sheet.text(R.id.tv_price))
        sheet.button(0).performClick() // 参团
        // Same type 2 as opening, but now with the joined groupId.
        assertEquals(Triple(2, groupId, "s8a" to 1), confirmOrder())
    }

    @Test
    fun quantityIsCappedByStock() {
        TestShop.login()
        // The default sku's stock is read from the API so the expected cap is not hard-coded.
        val stock = NetworkManager.goodsApi().getDetail("g11").blockingFirst().data!!.defSku!!.stock!!
        val detail = TestShop.goods("g11")
        detail.findViewById<View>(R.id.btn_add).performClick()
        val sheet = sheet()
        assertEquals("库存：$stock", sheet.text(R.id.tv_stoke))
        // Five clicks beyond the stock show that the count stops at the cap and does not pass it.
        repeat(stock + 5) { sheet.findViewById<View>(R.id.iv_plus)!!.performClick() }
        assertEquals("$stock", sheet.text(R.id.tv_num))
        // At the cap, the plus button is disabled as well as inert.
        assertFalse(sheet.findViewById<View>(R.id.iv_plus)!!.isEnabled)
    }

    @Test
    fun theEntryDialogsMultiLineFormIsAMultiLineTextField() { // the quantity entry's dialog, set for notes over several lines
        // The value returned by setMultiTextInputType is the one shown and searched below.
        val entry = EnterSomethingDialog(TestShop.host(), "备注").setMultiTextInputType()
        entry.show()
        val input = entry.getDialog()!!.findViewById<TextInputLayout>(R.id.text_input_layout)!!.editText!!
        // The exact equality also rules out any extra input flags beyond text and multi-line.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, input.inputType)
    }

    @Test
    fun upcomingFlashSaleAndLoggedOutFavoriteGoNoFurther() {
        // No login in this test or in setUp; the favorite step below relies on being logged out.
        val detail = TestShop.goods("g5") // in the flash sale that has not begun
        assertEquals("距离开抢仅剩", detail.text(R.id.tv_countdown_tip))
        assertEquals("￥129.00", detail.text(R.id.tv_rush_price))
        detail.findViewById<View>(R.id.btn_buy).performClick()
        sheet().button(0).performClick() // 立即购买: not before the sale begins
        // Null means that no screen at all was started.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        detail.findViewById<View>(R.id.tv_add_favorite).performClick() // logged out: to the login screen
        assertEquals(com.melbenix.shop.ui.activity.login.LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The star stays unselected because the login screen opened instead of a favorite request.
        assertFalse(detail.findViewById<View>(R.id.tv_add_favorite).isSelected)
    }

    @Test
    fun checkingAnotherSkuLowersTheQuantityToItsStock() {
        // Stock of the first two specs; the test needs the first to be larger than the second.
        val specs = NetworkManager.goodsApi().getDetail("g1").blockingFirst().data!!.specs!!
        val (big, small) = specs[0].stock!! to specs[1].stock!!
        assertTrue(big > small)
        val detail = TestShop.goods("g1")
        detail.findViewById<View>(R.id.btn_buy_alone).performClick()
        val sheet = sheet()
        repeat(big) { sheet.findViewById<View>(R.id.iv_plus)!!.performClick() }
        // The count stops at the smaller of the stock and 99: a stock of 120 leaves 99, a stock of
        // 40 leaves 40.
        assertEquals("${minOf(big, 99)}", sheet.text(R.id.tv_num))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        TestShop.tap(sheet.findViewById(R.id.skuPicker)!!, "3罐装")
        // Switching to the smaller-stock sku lowers the chosen quantity down to that sku's stock.
        assertEquals("$small", sheet.text(R.id.tv_num))
        assertEquals("库存：$small", sheet.text(R.id.tv_stoke))
        // The buy-alone sheet shows the checked sku's solo price, not its group price.
        assertEquals("￥768.00", sheet.text(R.id.tv_price))
    }
}
