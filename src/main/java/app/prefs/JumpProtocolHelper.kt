/*
 * Routes a link string to a screen or an action. Web links open in the in-app WebView. Links
 * carrying the appAction marker are rewritten to the app scheme and routed again. App-scheme links
 * are dispatched on their Uri authority: each known authority starts an activity, shows a dialog
 * or triggers a network call, then returns true, and anything unrecognised returns false so the
 * caller can fall back. The add-to-cart and group-joining flows wait for the login check and tie
 * their network subscriptions to the caller's lifecycle when the context is a LifecycleOwner.
 */
package app.prefs

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import app.network.NetworkManager
import app.purchase.map.SkuButtonType
import app.purchase.map.SkuMode
import app.toast.ActivityStack
import com.melbenix.shop.FlashActivity
import com.melbenix.shop.MainActivity
import com.melbenix.shop.bean.EnumOrderType
import com.melbenix.shop.bean.GoodsDetailBean
import com.melbenix.shop.bean.GoodsSkuBean
import com.melbenix.shop.ui.activity.CartActivity
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.ScanActivity
import com.melbenix.shop.ui.activity.WebViewActivity
import com.melbenix.shop.ui.activity.brand.BrandListActivity
import com.melbenix.shop.ui.activity.coupon.CouponListActivity
import com.melbenix.shop.ui.activity.group.GroupDetailActivity
import com.melbenix.shop.ui.activity.group.GroupShoppingActivity
import com.melbenix.shop.ui.activity.login.LoginActivity
import com.melbenix.shop.ui.activity.message.MessageCenterActivity
import com.melbenix.shop.ui.activity.national.NationalBrandActivity
import com.melbenix.shop.ui.activity.national.NationalHomeActivity
import com.melbenix.shop.ui.activity.national.NationalPavilionActivity
import com.melbenix.shop.ui.activity.order.ConfirmOrderActivity
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import com.melbenix.shop.ui.activity.order.OrderListActivity
import com.melbenix.shop.ui.activity.refund.RefundDetailActivity
import com.melbenix.shop.ui.activity.search.SearchActivity
import com.melbenix.shop.ui.activity.search.SearchResultActivity
import com.melbenix.shop.ui.dialog.SkuBottomSheetDialog

/**
 *  协议跳转
 */
object JumpProtocolHelper {
    /**
     * Marks strings that start with the app scheme prefix; only these are parsed as Uris whose
     * authority names the target.
     */
    private fun String.isMelbenixProtocol(): Boolean {
        return isNotEmpty() && startsWith("melbenix://");
    }


    /**
     * Returns true once the link is handled, even when the work is only scheduled behind a login
     * check, a network call or a dialog. Returns false for null, empty, unknown-scheme or
     * unknown-authority input.
     */
    fun jump(context: Context, protocol: String?): Boolean {
        if(protocol.isNullOrEmpty()){
            return false;
        }
        //a path containing the appAction marker is rewritten to the app protocol
        if(protocol.contains("melbenix/appAction/")){
            // Everything up to and including the marker is swapped for the scheme prefix. A web
            // URL ending in the marker followed by cart?id=5 becomes a scheme link with authority
            // cart and query id=5, which the recursive call then dispatches.
            val index=protocol.indexOf("melbenix/appAction/")+"melbenix/appAction/".length;
            val appProtocol=protocol.replace(protocol.substring(0,index),"melbenix://")
            return jump(context, appProtocol);
        }
        // This check comes after the marker rewrite, so web URLs that carry the marker open the
        // native screen instead of a web page.
        if(protocol.startsWith("http")) {
            WebViewActivity.start(context, if (protocol.startsWith("http")) protocol else "${NetworkManager.getBaseUrl()}${protocol}")
            return true
        }
        if(protocol.isMelbenixProtocol()){
            val uri = Uri.parse(protocol)
            // The authority is the part right after the scheme prefix, e.g. goodsDetail in a link
            // ending goodsDetail?id=7. Query parameters may be null, and null values are passed on
            // to the target screen unchanged.
            when (uri.authority){
                "addCart"->{
                    val productId=uri.getQueryParameter("productId")
                    val specId=uri.getQueryParameter("specId")
                    // A missing quantity defaults to 1, and an unparsable one such as "two" also
                    // falls back to 1 rather than failing the jump.
                    val quantity=try{
                        (uri.getQueryParameter("quantity")?:"1").toInt()
                    }catch (e:Exception){
                        1
                    }
                    // The add-to-cart request runs only once the user is logged in. The cart opens
                    // in the success callback, after the server has accepted the item.
                    LoginActivity.checkLoginAction(context){
                        NetworkManager.cartApi()
                            .addToCart(productId,specId,quantity)
                            .observeOnMain()
                            .subscribeOnIO()
                            .let {
                                // With a LifecycleOwner context the subscription is disposed
                                // together with that lifecycle. Other contexts subscribe without
                                // that binding.
                                if(context is LifecycleOwner){
                                    it.autoDispose(context).subscribeDef(context){
                                        CartActivity.start(context)
                                    }
                                } else it.subscribeDef(context){
                                    CartActivity.start(context)
                                }
                            }
                    }

                    return true
                }
                "cart"->{
                    // When the top activity is neither MainActivity nor FlashActivity, a
                    // standalone cart activity is pushed; otherwise MainActivity switches to its
                    // cart tab.
                    if(ActivityStack.topActivity !is MainActivity&&ActivityStack.topActivity !is FlashActivity){
                        CartActivity.start(context)
                    } else{
                        MainActivity.open(context, MainActivity.TAB_INDEX_CART)
                    }
                    return true
                }
                "messageCenter"->{
                    MessageCenterActivity.start(context)
                    return true
                }
                "orderList"->{
                    OrderListActivity.start(context)
                    return true
                }
                "allCategory"->{
                    MainActivity.open(context, MainActivity.TAB_INDEX_CATEGORY)
                    return true
                }
                "category"->{
                    // The category link reuses the search result screen, passing the category name
                    // and id.
                    SearchResultActivity.start(context, uri.getQueryParameter("name"), uri.getQueryParameter("id"))
                    return true
                }
                "search"->{
                    SearchActivity.start(context)
                    return true
                }
                "brandList"->{
                    BrandListActivity.start(context)
                    return true
                }
                "brandDetail"->{
                    NationalBrandActivity.start(context, uri.getQueryParameter("id"))
                    return true
                }
                "nationalHome"->{
                    NationalPavilionActivity.start(context)
                    return true
                }
                "nationalDetail"->{
                    NationalHomeActivity.start(context, uri.getQueryParameter("id"))
                    return true
                }
                "goodsDetail"->{
                    GoodsDetailActivity.start(context, uri.getQueryParameter("id"))
                    return true
                }
                "orderDetail"->{
                    OrderDetailActivity.start(context, uri.getQueryParameter("id"))
                    return true
                }
                "couponList"->{
                    CouponListActivity.start(context)
                    return true
                }
                "postSaleDetail"->{
                    RefundDetailActivity.start(context, uri.getQueryParameter("id"))
                    return true
                }
                "scan"->{
                    ScanActivity.start(context)
                    return true
                }
                "h5"->{
                    WebViewActivity.start(context, uri.getQueryParameter("url"))
                    return true
                }
                "groupShop"->{
                    GroupShoppingActivity.start(context)
                    return true
                }
                "groupDetail"->{
                    GroupDetailActivity.start(context, uri.getQueryParameter("id"))
                    return true
                }
                "joinGroupShop"->{


                    // The dialog cannot be dismissed by the back key or an outside tap, so the
                    // user must choose join or give up. Only join continues to the SKU picker.
                    AlertDialog.Builder(context)
                        .setTitle("拼团邀请")
                        .setMessage("你确定要加入这个拼团吗？")
                        .setCancelable(false)
                        .setPositiveButton("加入") { _: DialogInterface?, _: Int -> //邀请 活动详情
                            val productId = uri.getQueryParameter("productId")
                            // id here is the group-buying product id. It is distinct from
                            // productId, which identifies the goods whose details and specs are
                            // loaded.
                            val groupBuyingProductId = uri.getQueryParameter("id")
                            showJoinGroupSkuPicker(context, productId, groupBuyingProductId)
                        }
                        .setNegativeButton("放弃", null)
                        .show()
                    // Returns true as soon as the dialog is shown; the join itself happens later
                    // in the button callback.
                    return true
                }
                "searchResult"->{
                   SearchResultActivity.start(context, uri.getQueryParameter("keyword"))
                    return true
                }
            }

        }
        // Reached for app-scheme links with an unlisted authority and for strings of any other
        // form.
        return false
    }

    /**
     * Loads the product detail, then shows a SKU sheet in join-group mode. The chosen spec and
     * quantity become a one-item group-type order tied to groupBuyingProductId.
     */
    private fun showJoinGroupSkuPicker(context:Context, productId:String?,groupBuyingProductId:String?) {
        val success = { data: GoodsDetailBean? ->
                val mSkuBottomSheetDialog =
                    SkuBottomSheetDialog(context, null) { dialog: SkuBottomSheetDialog, sku: GoodsSkuBean, buyNum: Int, _: SkuButtonType ->

                        //以下入参步进器值，商品ID，商品规格ID
                        LoginActivity.checkLoginAction(context) {
                            // The order items are passed as a JSON array string built by
                            // concatenation. For productId 12, spec id 34 and quantity 2 it reads
                            // [{"productId": "12", "specId":"34", "quantity": 2}].
                            ConfirmOrderActivity.start(
                                context,
                                "[{\"productId\": \"" + productId + "\", \"specId\":\"" + sku.id + "\", \"quantity\": " + buyNum + "}]",
                                EnumOrderType.OT_GROUP,
                                groupBuyingProductId
                            )
                        }
                        // The sheet is dismissed right after the login check starts, without
                        // waiting for login or for order confirmation.
                        dialog.dismiss()
                    }
                mSkuBottomSheetDialog.setGoodsData(data)
                mSkuBottomSheetDialog.show(SkuMode.MODE_JOIN_GROUP)
            }
        // The sheet is built only in the success callback, so a failed detail request shows no
        // picker. The same lifecycle binding as in add-to-cart applies.
        NetworkManager.goodsApi().getDetail(productId).observeOnMain()
            .subscribeOnIO()
            .let {
                if(context is LifecycleOwner){
                    it.autoDispose(context).subscribeDef(context, success = success)
                } else it.subscribeDef(context, success = success)
            }

    }
}
