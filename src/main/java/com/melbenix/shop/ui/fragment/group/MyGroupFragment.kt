/*
 * Shows the user's group-buy orders in three tabbed lists (in progress, succeeded, failed), each a
 * RecyclerView page in a pager with its own adapter and page counter. getListData fetches one
 * status's list when the view is ready, again on every resume, and on load-more, where it appends
 * the next page. Each GroupStatus code is the index into types, pageIndex, titles and adapters,
 * while level is the value sent to the server. Tapping an item fetches an invite link, turns it
 * into a QR code bitmap and opens a share dialog.
 */
package com.melbenix.shop.ui.fragment.group

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lihb.customviewpager.CustomViewPager
import com.lihb.customviewpager.adapter.SimpleViewPagerAdapter
import com.melbenix.shop.R
import com.melbenix.shop.adapter.group.MyGroupListAdapter
import com.melbenix.shop.base.BaseFragment
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.ui.dialog.ShareDialog
import com.melbenix.shop.view.TopBar
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import app.network.NetworkManager
import app.prefs.subscribeDefWithCallbacks
import app.prefs.subscribeSimple
import app.toast.ToastUtils

class MyGroupFragment : BaseFragment() {
    companion object{
        fun newInstance(): MyGroupFragment = MyGroupFragment()
    }

    /**
     * code is the array position and level is the server value; their orders differ, so SUCCESS is
     * index 1 but level 3.
     */
    private enum class GroupStatus(val code: Int, val level: Int){
        PROCESSING(0, 1),
        SUCCESS(1, 3),
        FAIL(2, 2)
    }

    override fun getLayoutId(): Int = R.layout.fragment_my_group

    private val types = arrayOf(GroupStatus.PROCESSING, GroupStatus.SUCCESS, GroupStatus.FAIL)

    /**
     * Last loaded page for each status, indexed by code; it stays 0 until a page arrives.
     */
    private val pageIndex: Array<Int> = arrayOf(0, 0, 0)

    private val titles = arrayListOf("拼团中", "拼团成功", "拼团失败")

    /**
     * Each adapter's three-argument callback reloads its own status from page 1.
     */
    private val adapters = arrayOf<MyGroupListAdapter>(
        MyGroupListAdapter(this){ _, _, _ ->
            getListData(false, types[GroupStatus.PROCESSING.code])
        },
        MyGroupListAdapter(this){ _, _, _ ->
            getListData(false, types[GroupStatus.SUCCESS.code])
        },
        MyGroupListAdapter(this){ _, _, _ ->
            getListData(false, types[GroupStatus.FAIL.code])
        }
    )

    /**
     * index must equal status.code, because the adapter is chosen by index while load-more fetches
     * by status.
     */
    private fun createChildView(index: Int, status: GroupStatus) : View{
        val childView = RecyclerView(mContext).apply {
            layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(R.color.space)
            layoutManager = LinearLayoutManager(mContext)
            adapter = adapters[index]
        }
        adapters[index].setOnLoadMoreListener({
            getListData(true, status)
        }, childView)
        return childView
    }

    /**
     * After a successful response, hasNext decides between loadMoreComplete and loadMoreEnd. A
     * failed load-more calls loadMoreFail, and a failed refresh changes nothing.
     */
    private fun getListData(loadMore: Boolean, status: GroupStatus){
        val statusCode = status.code
        // A refresh restarts from page 1; the stored page changes only when a page arrives.
        // For example, after page 2 has loaded, a load-more asks for page 3; if the response has
        // no currentPage, the stored page is kept.
        NetworkManager.groupApi().getMyGroupList(if (loadMore) pageIndex[statusCode] + 1 else 1, status.level)
            .compose(getObservableTransformer())
            .subscribeDefWithCallbacks(mContext, false, success = {
                pageIndex[statusCode] = it?.currentPage ?: pageIndex[statusCode]
                if(loadMore) adapters[statusCode].addData(it?.list ?: emptyList())
                else {
                    adapters[statusCode].setNewData(it?.list)
                    // The tab title gains the total, for example "拼团中(5)", or (0) when there is no
                    // body.
                    requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(statusCode)?.text =
                        "${titles[statusCode]}(${it?.total ?: 0})"
                }
                if(it != null && it.hasNext()) adapters[statusCode].loadMoreComplete()
                else adapters[statusCode].loadMoreEnd()
            }) { success ->
                if (!success && loadMore) adapters[statusCode].loadMoreFail()
            }
    }

    /**
     * Reloads page 1 of all three lists every time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        types.forEach {
            getListData(false, it)
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // Only the left action is handled, and it finishes the host activity.
        requireView().findViewById<TopBar>(R.id.topbar).doOnActionClicked { _, _, action ->
            when (action) {
                TopBar.Action.ACTION_LEFT -> {
                    activity?.finish()
                }
                else -> {}
            }
        }
        val views = arrayListOf<View>()
        // Pages are added in types order, so page i shows status i and lines up with titles[i].
        types.forEachIndexed { index, status ->
            adapters[index].doOnChildItemClick { _, item, _, _ ->
                NetworkManager.messageCenterApi().groupInviteLink(item.id).map { response ->
                    // On success the share link is replaced by a QR code bitmap of it
                    if (response.isSuccess) {
                        // Wraps the link as a 400-pixel black QR code with the launcher icon as
                        // its logo, keeping the link response's code and message.
                        BaseResponse<Any>().apply {
                            data = QRCodeEncoder.syncEncodeQRCode(
                                response.data?.url,
                                400,
                                Color.BLACK,
                                BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                            )
                            code = response.code
                            message = response.message
                        }
                    } else response
                }.compose(getObservableTransformer()).subscribeSimple(mContext) { it: BaseResponse<*>? ->
                    if (it != null && it.isSuccess) {
                        val data = it.data
                        // Any successful response whose data is not a Bitmap ends in the failure
                        // toast.
                        if (data is Bitmap) {
                            val image = UMImage(mContext, data).apply {
                                // The image is its own thumbnail and is scaled when compressed.
                                setThumb(this)
                                compressStyle = UMImage.CompressStyle.SCALE
                            }
                            val shareAction = ShareAction(activity).withMedia(image)
                                .withText("我正在${getString(R.string.app_name)}APP拼团，快来加入我吧~")
                            ShareDialog(mContext, shareAction).show()
                        } else {
                            ToastUtils.showToast("获取分享内容失败")
                        }
                    } else ToastUtils.showToast(it?.errorMessage)
                }
            }
            views.add(createChildView(index, status))
        }
        requireView().findViewById<CustomViewPager>(R.id.vp).apply {
            adapter = SimpleViewPagerAdapter(views, titles)
            // Keeps all three pages alive, so switching tabs does not drop a loaded list.
            offscreenPageLimit = views.size
            // The starting tab comes from the bundle's "position" and defaults to 0 if it is
            // missing.
            setCurrentItem(mBundle?.getInt("position", 0) ?: 0, false)
        }
        // setupWithViewPager builds tabs from the adapter titles. The fetches below run after it,
        // so their count titles land on tabs that already exist.
        requireView().findViewById<TabLayout>(R.id.tab_layout)
            .setupWithViewPager(requireView().findViewById<CustomViewPager>(R.id.vp))
        types.forEach {
            getListData(false, it)
        }
    }
}
