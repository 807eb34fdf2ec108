package com.melbenix.shop.ui.activity.order

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkManager
import com.melbenix.shop.MelbenixApplication
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.bean.OrderDetailBean
import com.melbenix.shop.ui.fragment.OrderListFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Orders of the test's own making, and the order list screen, for the order tests. */
object Orders {
    /** Logs in a new account (its own orders and counts) by SMS code; demo when null. */
    fun login(mobile: String? = null) {
        if (mobile == null) return TestShop.login()
        NetworkManager.mineApi().sendSmsCode(mobile, 1).blockingFirst()
        MelbenixApplication.onLogin(NetworkManager.mineApi().loginByCode(mobile, TestShop.store.smsCode(mobile, 1)).blockingFirst().data)
    }

    /** A submitted (unpaid) order of [goods] ("productId/specId" each, one of each) to the default address; its id. */
    fun submit(vararg goods: String = arrayOf("g10/s10a"), clearanceId: String? = null): String {
        if (NetworkManager.addressApi().list(1).blockingFirst().data?.list.isNullOrEmpty())
            NetworkManager.addressApi().addAddress("赵六", "13900000002", "110000", "北京市", "110100", "北京市", "110101", "东城区", "长安街4号", 1).blockingFirst()
        return TestShop.submitOrder(*goods.map { it.substringAfter("/") to 1 }.toTypedArray(), clearance = clearanceId)
    }

    /** A paid order the warehouse has shipped. */
    fun shipped(vararg goods: String = arrayOf("g10/s10a"), clearanceId: String? = null) =
        submit(*goods, clearanceId = clearanceId).also { TestShop.payFromBalance(it); TestShop.store.ship(it) }

    fun detail(orderId: String): OrderDetailBean? = NetworkManager.orderApi().getOrderDetail(orderId).blockingFirst().data

    /** Opens the order list the way the app does, on [index]. */
    fun open(index: OrderListActivity.Index = OrderListActivity.Index.ALL): ActivityController<OrderListActivity> {
        OrderListActivity.start(TestShop.host(), index)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(OrderListActivity::class.java, next).setup().visible()
    }

    fun page(list: OrderListActivity, index: OrderListActivity.Index): RecyclerView =
        list.also { shadowOf(android.os.Looper.getMainLooper()).idle() }.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>()
            .first { it.arguments?.getString("orderState") == index.label }.requireView().findViewById(R.id.rv)

    /** The list row of [orderId], once loaded. */
    fun row(rv: RecyclerView, orderId: String): View {
        val code = detail(orderId)!!.orderCode
        var found: View? = null
        TestShop.idleUntil("the row of $code") {
            found = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_order_no)?.text == code }
            found != null
        }
        return found!!
    }

    /** Answers the latest "提示" dialog with 确认. */
    fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
