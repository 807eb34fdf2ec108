/*
 * Shows the status of one group-buy order: it loads the group detail for the id passed to start,
 * then fills the ordered-goods list, the member grid and a list of other groups. It switches the
 * tip text and buttons among success, failure and in-progress states. When the countdown ends, the
 * page reloads quietly to pick up the new state. Button clicks open order detail, home, the rules
 * page or goods detail. Invite turns the server's invite link into a QR bitmap and shares it,
 * while the top-bar share dialog is built from the loaded shareInfo.
 */
package com.melbenix.shop.ui.activity.group

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.NetworkManager
import app.prefs.subscribeDef
import app.prefs.subscribeSimple
import app.toast.ToastUtils
import com.melbenix.shop.MainActivity
import com.melbenix.shop.R
import com.melbenix.shop.adapter.group.GroupMemberAdapter
import com.melbenix.shop.adapter.group.GroupShoppingListAdapter
import com.melbenix.shop.base.BaseActivity
import com.melbenix.shop.bean.GroupDetailBean
import com.melbenix.shop.bean.GroupMemberBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.activity.GoodsDetailActivity
import com.melbenix.shop.ui.activity.WebViewActivity
import com.melbenix.shop.ui.activity.order.OrderDetailActivity
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.view.TopBar
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import kotlinx.android.synthetic.main.activity_group_detail.*
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

class GroupDetailActivity : BaseActivity() {

    companion object {
        /**
         * Puts the id under the "groupId" key, which the groupId property below reads back.
         */
        fun start(context: Context, groupId: String?) {
            context.startActivity(
                Intent(
                    context,
                    GroupDetailActivity::class.java
                ).putExtra("groupId", groupId)
            )
        }
    }

    /**
     * Lazy, so it is read once; if the key is absent it stays null and is still sent to both API
     * calls.
     */
    private val groupId by lazy { mBundle?.getString("groupId") }

    /**
     * Replaced on every successful load and read by the click handlers; it is null until the first
     * response arrives.
     */
    private var groupDetail: GroupDetailBean? = null

    private val adapterGoods: GroupShoppingListAdapter = GroupShoppingListAdapter(false)

    private val adapterMayLike: GroupShoppingListAdapter = GroupShoppingListAdapter()

    private val adapterMember: GroupMemberAdapter = GroupMemberAdapter()

    private var shareDialog: ShareDialog? = null

    override fun getLayoutId() = R.layout.activity_group_detail

    override fun onViewReady() {
        super.onViewReady()
        rv_goods.layoutManager = LinearLayoutManager(mContext)
        rv_may_like.layoutManager = LinearLayoutManager(mContext)
        rv_goods.adapter = adapterGoods
        rv_may_like.adapter = adapterMayLike
        rv_member.adapter = adapterMember
        // Falls back to the item's own id when productId is null; the other-groups list below does
        // the same.
        adapterGoods.doOnItemClick { _, item, _, _ ->
            GoodsDetailActivity.start(
                mContext,
                item.productId ?: item.id
            )
        }
        adapterMayLike.doOnItemClick { _, item, _, _ ->
            GoodsDetailActivity.start(
                mContext,
                item.productId ?: item.id
            )
        }

        // Reloads without the loading indicator so the page can move out of the in-progress state
        // once time runs out.
        cv.setOnCountdownEndListener {
            getData(false)
        }

        btn_invite.setOnClickListener(this)
        btn_home.setOnClickListener(this)
        btn_detail.setOnClickListener(this)
        tv_load_more_fail.setOnClickListener(this)
        tv_rule.setOnClickListener(this)
        btn_reopen.setOnClickListener(this)

        getData(true)
    }

    private fun getData(needLoading: Boolean) {
        NetworkManager.groupApi().getGroupDetail(groupId)
            .compose(getObservableTransformer())
            .subscribeDef(
                mContext,
                needLoading
            ) {
                groupDetail = it!!
                adapterGoods.setNewData(it.listGroupGoods())
                // isSuccess is checked before isFail; a group that is neither is treated as still
                // open, and only then is the countdown started.
                if (it.isSuccess) {
                    ll_countdown.visibility = View.GONE
                    btn_invite.visibility = View.GONE
                    ll_btns.visibility = View.VISIBLE
                    btn_reopen.visibility = View.GONE
                    btn_detail.visibility = View.VISIBLE
                    tv_group_tip.text = "拼团成功，我们将尽快为您发货"
                } else {
                    if (it.isFail) {
                        tv_group_tip.text = "人数不足，拼团失败，我们将尽快为您退款"
                        ll_countdown.visibility = View.GONE
                        btn_invite.visibility = View.GONE
                        ll_btns.visibility = View.VISIBLE
                        btn_reopen.visibility = View.VISIBLE
                        btn_detail.visibility = View.GONE
                    } else {
                        // Restarted on every in-progress load, so each reload resets the timer to
                        // the server's remaining milliseconds.
                        cv.start(it.countdownMillisecond)
                        ll_countdown.visibility = View.VISIBLE
                        btn_invite.visibility = View.VISIBLE
                        ll_btns.visibility = View.GONE
                        tv_group_tip.text = String.format(
                            "还差%d人拼团成功,快呼唤小伙伴来拼团吧！",
                            it.groupRemain
                        )
                    }

                }


                // Fill the remaining slots with empty members
                val members = it.members ?: ArrayList()
                // Pads the list with blank members, one per open slot; for example, 2 joined
                // members and groupRemain 3 give 5 cells, 3 of them empty.
                for (i in 0 until it.groupRemain) {
                    members.add(GroupMemberBean())
                }
                adapterMember.setNewData(members)
                // The span count is groupLimit clamped to 1..5, so null or 0 gives 1 column and 8
                // gives 5 columns.
                rv_member.layoutManager = GridLayoutManager(
                    mContext, Math.min(
                        Math.max(it.groupLimit ?: 1, 1), 5
                    )
                )

                adapterMayLike.setNewData(it.otherGroups)

                // The loading and failure rows are always hidden after a load, while the "may
                // like" header and end footer appear only when otherGroups is non-empty.
                ll_load_more_loading.visibility = View.GONE
                tv_load_more_fail.visibility = View.GONE
                tv_may_like?.visibility =
                    if (it.otherGroups == null || it.otherGroups!!.isEmpty()) View.GONE else View.VISIBLE
                tv_load_more_end?.visibility =
                    if (it.otherGroups == null || it.otherGroups!!.isEmpty()) View.GONE else View.VISIBLE
            }
    }

    /**
     * Returns null until a load has supplied shareInfo; once built, the dialog is cached, so later
     * reloads keep the first shareInfo.
     */
    private fun getShareDialog(): ShareDialog? {
        if (groupDetail?.shareInfo == null) return null

        if (shareDialog == null) {
            shareDialog = ShareDialog.newInstance(
                this,
                groupDetail?.shareInfo
            )
        }
        return shareDialog
    }

    override fun doOnTopBarAction(bar: TopBar, action: TopBar.Action) {
        super.doOnTopBarAction(bar, action)
        if (action == TopBar.Action.ACTION_RIGHT) getShareDialog()?.show()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // orderId is null if the detail has not loaded yet.
            R.id.btn_detail -> OrderDetailActivity.start(
                mContext,
                groupDetail?.orderId
            )
            R.id.btn_invite -> {
                // A successful response is rewrapped as a BaseResponse<Any> whose data is a
                // 400-pixel black QR code of the url with the launcher icon drawn in, keeping the
                // code and message; a failed response passes through unchanged.
                NetworkManager.messageCenterApi().groupInviteLink(groupId).map {
                    if (it.isSuccess) {
                        // Replace the share link with a QR code image carrying the app icon
                        val base = BaseResponse<Any>()
                        base.data =
                            QRCodeEncoder.syncEncodeQRCode(
                                it.data?.url, 400, Color.BLACK,
                                BitmapFactory.decodeResource(
                                    resources,
                                    R.mipmap.ic_launcher
                                )
                            )
                        base.code = it.code
                        base.message = it.message
                        base
                    } else it
                }.compose(getObservableTransformer())
                    .subscribeSimple(
                        mContext
                    ) {
                        // A failed response shows its errorMessage; a successful one is shared
                        // only if its data really is a Bitmap, otherwise a generic failure toast
                        // is shown.
                        if (it?.isSuccess != true) ToastUtils.showToast(it?.errorMessage) else {
                            it.data.let { bitmap ->
                                if (bitmap is Bitmap) {
                                    val imageThumb = UMImage(mContext, bitmap)
                                    // The image serves as its own thumbnail, scaled rather than
                                    // quality-compressed.
                                    imageThumb.setThumb(imageThumb)
                                    imageThumb.compressStyle = UMImage.CompressStyle.SCALE
                                    ShareDialog(
                                        mContext, ShareAction(this)
                                            .withMedia(imageThumb)
                                            .withText("我正在${getString(R.string.app_name)}APP拼团，快来加入我吧~")
                                    ).show()
                                } else ToastUtils.showToast("获取分享内容失败")
                            }
                        }
                    }
            }
            R.id.btn_home -> MainActivity.open(mContext)
            R.id.tv_rule -> WebViewActivity.start(mContext, NetworkManager.getGroupRuleUrl())
            // Opens the product of this group so that a new group can be started after a failed
            // one.
            R.id.btn_reopen -> GoodsDetailActivity.start(mContext, groupDetail?.productId)
        }
    }
}
