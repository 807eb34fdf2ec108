/*
 * Builds the order confirmation screen: it reads product and order options from the launch bundle,
 * asks the server to price the order through prepareOrder, and shows goods, fee lines, total,
 * address, delivery type and coupons. Each user choice is stored in a field and followed by
 * getData(false), so every reprice sends the current receiverId, deliverType and couponMemberId
 * together. Choices come from an address or declarant result activity, the delivery bottom sheet,
 * or the coupon sheet. Address, coupon list and delivery types are filled from early responses and
 * then kept as client state. Paying sends the same fields plus clearanceId and the remark to
 * submitOrder and passes the new order id to the payment screen.
 */
package com.melbenix.shop.ui.activity.order

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.toast.ActivityStack
import app.toast.ToastUtils
import com.melbenix.shop.R
import com.melbenix.shop.adapter.CouponPickerAdapter
import com.melbenix.shop.adapter.order.OrderAmountAdapter
import com.melbenix.shop.adapter.order.OrderGoodsAdapter
import com.melbenix.shop.base.Base
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.CouponBean
import com.melbenix.shop.bean.CouponGroupBean
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.ExpressTypeBean
import app.network.NetworkManager
import com.melbenix.shop.ui.activity.GiftCardRedemptionActivity
import com.melbenix.shop.ui.activity.address.AddressListActivity
import com.melbenix.shop.ui.activity.clearance.ClearanceListActivity
import com.melbenix.shop.ui.activity.pay.SelectPayActivity
import com.melbenix.shop.ui.dialog.BottomSheetMenuDialog
import com.melbenix.shop.ui.dialog.CouponBottomSheetDialog
import app.prefs.FormatUtils
import app.prefs.subscribeDef
import app.prefs.subscribeDefWithCallbacks
import kotlinx.android.synthetic.main.activity_confirm_order.*
import java.math.BigDecimal
import java.util.ArrayList

/**
 * 功能：确认订单
 */
class ConfirmOrderActivity : BaseActivity() {

    /**
     * Set from the first successful response that carries delivery types and never replaced
     * afterwards; the express sheet indexes into this same list.
     */
    private var expressType: List<ExpressTypeBean>? = null
    /**
     * Launch options read lazily from mBundle under the keys that start() writes; the string
     * values are null when the bundle or key is absent.
     */
    private val productInfo by lazy { mBundle?.getString("productInfo") }
    private val groupId by lazy { mBundle?.getString("groupId") }
    /**
     * Null only when mBundle is null, since getInt returns 0 for a missing key.
     */
    private val orderType by lazy { mBundle?.getInt("orderType") }
    private val giftCardId by lazy { mBundle?.getString("giftCardId") }
    /**
     * Selected receiver; null means no address, and the next getData response then fills in the
     * server's default receiver.
     */
    private var receiverId: String? = null
    /**
     * Key of the chosen delivery type, sent with every prepare and submit call; null until a
     * default or a sheet choice sets it.
     */
    private var deliverType: String? = null
    /**
     * Built on first use in pick mode; a tap goes through onCouponPicked before the sheet closes,
     * so manual picks and the automatic best-coupon pick share one path.
     */
    private val couponDialog by lazy {
        CouponBottomSheetDialog(
            mContext, CouponPickerAdapter.Mode.MODE_PICK
        ) { dialog, coupon ->
            onCouponPicked(coupon)
            dialog.dismiss()
        }
    }
    /**
     * Member id of the selected coupon sent to the server; null means no coupon.
     */
    private var couponMemberId: String? = null
    /**
     * Rows for the coupon sheet: available CouponBean items followed by one CouponGroupBean
     * holding the unavailable ones.
     */
    private var coupons: ArrayList<Base>? = null
    /**
     * The group flag is fixed when the adapter is first created, from the lazily read orderType.
     */
    private val adapterGoods by lazy { OrderGoodsAdapter(orderType == EnumOrderType.OT_GROUP) }
    /**
     * Customs declarant id; sent only with submitOrder, not with prepareOrder.
     */
    private var clearanceId: String? = null
    private val adapterAmount = OrderAmountAdapter()


    /**
     * Reprices the order with the current selections; needLoading is true only for the first call
     * from onViewReady. On failure or exception a non-cancelable dialog closes the screen when
     * confirmed.
     */
    private fun getData(needLoading: Boolean) {
        NetworkManager.orderApi().prepareOrder(
            productInfo, receiverId, deliverType, couponMemberId, orderType, groupId, giftCardId
        ).compose(getObservableTransformer())
            .subscribeDefWithCallbacks(
                mContext, needLoading, success = { bean ->
                    adapterGoods.setNewData(bean?.products)
                    adapterAmount.setNewData(bean?.fees)
                    tv_total_money.text = "应付:${FormatUtils.formatPrice(bean?.orderPriceTotal)}"
                    if (receiverId == null) {
                        // This branch runs whenever receiverId is null, including right after the
                        // address list returns nothing, so the server's default receiver is shown
                        // again then.
                        receiverId = bean?.defaultReceiver?.id
                        if (bean?.defaultReceiver == null) {
                            tv_address_tip.visibility = View.VISIBLE
                        } else {
                            bean.defaultReceiver?.let {
                                tv_address_tip.visibility = View.GONE
                                // A default receiver shows fullAddress, while an address picked
                                // from the list shows its address field.
                                tv_address.text = it.fullAddress
                                tv_phone.text = it.phone
                                tv_name.text = it.consignee

                                tv_address.visibility = View.VISIBLE
                                tv_phone.visibility = View.VISIBLE
                                tv_name.visibility = View.VISIBLE
                            }
                        }
                    }
                    ll_clearance.visibility =
                        if (bean?.isNeedClearance == true) View.VISIBLE else View.GONE

                    if (coupons.isNullOrEmpty()) {
                        // Built only while coupons is empty, so the second response, triggered by
                        // the automatic pick below, skips this block and the two calls do not
                        // loop.
                        val couponsAvailable = bean?.couponsAvailable
                        if (!couponsAvailable.isNullOrEmpty() || !bean?.couponsUnAvailable.isNullOrEmpty()) {
                            coupons = ArrayList()
                            coupons?.addAll(couponsAvailable ?: emptyList())
                            // Unavailable coupons are flagged isFocusUnable in place and grouped
                            // under one header row.
                            coupons?.add(CouponGroupBean("不可用优惠券", bean?.couponsUnAvailable?.map {
                                it.isFocusUnable = true
                                it
                            }?.toList()))
                            couponDialog.datas = coupons
                            // Picks the largest discount, counting a null discountPrice as 0: with
                            // discounts 5, 20 and null, the 20 coupon wins, sets couponMemberId
                            // and triggers a second getData(false). With no available coupons,
                            // nothing is picked.
                            couponsAvailable?.maxByOrNull {
                                it.discountPrice?.toBigDecimal() ?: BigDecimal(
                                    0
                                )
                            }?.let {
                                onCouponPicked(it)
                            }
                        }
                    }
                    if (expressType == null) {
                        expressType = bean?.deliverTypes
                        // If several types are marked default, the last one wins for both label
                        // and key.
                        bean?.deliverTypes?.forEach {
                            if (it.isDefault) {
                                tv_express.text = it.desc
                                deliverType = it.key
                            }
                        }
                    }
                }, fail = {
                    AlertDialog.Builder(mContext).setTitle("提示").setMessage(it.message ?: "请求失败")
                        .setCancelable(false).setPositiveButton("确定") { _, _ ->
                            finish()
                        }.show()
                    true
                }, exception = { it, _ ->
                    AlertDialog.Builder(mContext).setTitle("提示").setMessage(it.messageRes)
                        .setCancelable(false).setPositiveButton("确定") { _, _ ->
                            finish()
                        }.show()
                    true
                })
    }

    /**
     * Marks the coupon in the sheet, stores its member id and shows its discount, then reprices
     * without a loading indicator; a null bean clears the coupon.
     */
    private fun onCouponPicked(bean: CouponBean?) {
        couponDialog.check(bean)
        couponMemberId = bean?.couponMemberId
        if (bean == null) {
            tv_coupon.text = "未选择"
        } else {
            tv_coupon.text = "-" + FormatUtils.formatPrice(bean.discountPrice)
        }
        getData(false)
    }

    private fun showCouponPickerDialog() {
        couponDialog.show()
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves the current address and
     * declarant unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                //地址回填
                PICK_ADDRESS_REQUEST_CODE -> {
                    // A null result clears the shown receiver before repricing.
                    val addressBean = AddressListActivity.parseResult(data)
                    if (addressBean == null) {
                        receiverId = null
                        tv_address_tip.visibility = View.VISIBLE
                        tv_address.text = null
                        tv_phone.text = null
                        tv_name.text = null

                        tv_address.visibility = View.GONE
                        tv_phone.visibility = View.GONE
                        tv_name.visibility = View.GONE
                        getData(false)
                    } else {

                        receiverId = addressBean.id
                        tv_address_tip.visibility = View.GONE
                        tv_address.text = addressBean.address
                        tv_phone.text = addressBean.phone
                        tv_name.text = addressBean.consignee

                        tv_address.visibility = View.VISIBLE
                        tv_phone.visibility = View.VISIBLE
                        tv_name.visibility = View.VISIBLE

                        getData(false)
                    }


                }

                //报关人回填
                PICK_CLEARANCE_REQUEST_CODE -> {
                    val clearanceBean = ClearanceListActivity.parseResult(data)

                    if (clearanceBean == null) {
                        tv_clearance.text = null
                        clearanceId = null
                    } else {
                        clearanceId = clearanceBean.id

                        var color: Int
                        // An auditing declarant shows name, ID number and audit state in the
                        // primary color; a rejected one shows a red prompt instead; otherwise only
                        // name and ID number appear.
                        val text = if (clearanceBean.isAuditing) {
                            color = ContextCompat.getColor(mContext, R.color.text_primary)
                            "${clearanceBean.realName} ${clearanceBean.idCardNum}(${clearanceBean.auditStateDesc})"
                        } else if (clearanceBean.isReject) {
                            color = Color.parseColor("#F31616")
                            "信息审核不通过，请修改后重新提交"
                        } else {
                            color = ContextCompat.getColor(mContext, R.color.text_primary)
                            "${clearanceBean.realName} ${clearanceBean.idCardNum}"
                        }
                        tv_clearance.text = text
                        tv_clearance.setTextColor(color)
                    }

                    // Repricing runs even though clearanceId itself is not sent to prepareOrder.
                    getData(false)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_confirm_order

    /**
     * Registers this activity as the click listener for the five tappable areas, then starts the
     * first pricing request with a loading indicator.
     */
    override fun onViewReady() {
        super.onViewReady()
        rv_goods.layoutManager = LinearLayoutManager(mContext)
        rv_amount.layoutManager = LinearLayoutManager(mContext)
        rv_goods.adapter = adapterGoods
        rv_amount.adapter = adapterAmount
        cl_address.setOnClickListener(this)
        ll_clearance.setOnClickListener(this)
        ll_express.setOnClickListener(this)
        ll_coupon.setOnClickListener(this)
        tv_pay.setOnClickListener(this)
        getData(true)
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            //收货地址
            R.id.cl_address -> AddressListActivity.startForResult(this, PICK_ADDRESS_REQUEST_CODE, receiverId)
            //报关人
            R.id.ll_clearance -> ClearanceListActivity.startForResult(this, PICK_CLEARANCE_REQUEST_CODE, clearanceId)
            //快递类型
            R.id.ll_express -> BottomSheetMenuDialog.Builder<ExpressTypeBean>(mContext)
                .setItems(expressType) { dialog, index ->
                    deliverType = expressType?.get(index)?.key
                    tv_express.text = expressType?.get(index)?.desc
                    getData(false)
                    dialog.dismiss()
                }.show()
            //优惠券
            R.id.ll_coupon -> showCouponPickerDialog()
            //立即支付
            R.id.tv_pay -> {
                // Submitting requires a receiver; deliverType and coupon may still be null.
                if (receiverId.isNullOrEmpty()){
                    ToastUtils.showToast("请选择收货地址")
                    return
                }
                // On success the payment screen opens with the new order id, any open
                // GiftCardRedemptionActivity is finished, and this screen closes.
                NetworkManager.orderApi().submitOrder(
                    productInfo, receiverId, deliverType, couponMemberId, orderType, groupId, giftCardId, clearanceId,
                    et_remark.text.toString()
                ).compose(getObservableTransformer())
                    .subscribeDef(mContext, success = {
                        SelectPayActivity.start(mContext,it?.id)
                        ActivityStack.finishActivity(GiftCardRedemptionActivity::class.java)
                        finish()
                    })
            }
        }
    }

    companion object {

        /**
         * These request codes tell the two picker results apart in onActivityResult.
         */
        const val PICK_ADDRESS_REQUEST_CODE = 201
        const val PICK_CLEARANCE_REQUEST_CODE = 202

        /**
         * Writes the extras that the lazy fields read; orderType defaults to a normal order, and
         * groupId and giftCardId may be null.
         */
        fun start(
            context: Context, productInfo: String, orderType: Int = EnumOrderType.OT_NORMAL, groupId: String? = null,
            giftCardId: String? = null
        ) {
            context.startActivity(
                Intent(context, ConfirmOrderActivity::class.java).putExtra("productInfo", productInfo)
                    .putExtra("groupId", groupId).putExtra("orderType", orderType)
                    .putExtra("giftCardId", giftCardId)
            )
        }

    }


}
