/*
 * Binds picked pictures to thumbnails that have a delete button, and opens a full preview when one
 * is tapped. Each picture shows its local Uri when it has one, and its remote URL otherwise. The
 * JSON builder and the upload-status checks all read the same data list that the rows are bound
 * from.
 */
package com.melbenix.shop.adapter

import android.view.View
import android.widget.ImageView
import app.image.glide.ImageRequests
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.PicturePickerBean
import com.melbenix.shop.ui.activity.appraisal.AppraisalDetailActivity

/**
 * 图片选择并自动上传的适配器数据
 *
 */
class PicturePickerAdapter : BaseRecyclerAdapter<PicturePickerBean>(R.layout.item_add_pic) {

    override fun convert(helper: BaseViewHolder, item: PicturePickerBean) {
        // setGone(id, true) shows a view and false hides it, so the delete button is the only one
        // of these views left visible; deletion removes at the adapterPosition read at click time.
        helper
                .setGone(R.id.iv_delete, true)
                .setGone(R.id.view_bg, false)
                .setGone(R.id.iv_1, false)
                .setGone(R.id.tv_1, false)
                .getView<View>(R.id.iv_delete)
                .setOnClickListener { remove(helper.adapterPosition) }

        val ivPic = helper.getView<ImageView>(R.id.iv_pic)
        ivPic.setOnClickListener {

            // 每一项有本地Uri时预览本地Uri，否则预览远程地址
            val urlList = data.mapTo(ArrayList()) {
                if (it.sourceUri != null) "${it.sourceUri}"
                else it.remoteUrl ?: ""
            }

            // The preview list keeps adapter order, so the tapped adapterPosition indexes the same
            // picture in urlList; a picture with neither a Uri nor a URL contributes an empty
            // string.
            AppraisalDetailActivity.start(mContext,
                    helper.adapterPosition, urlList, null, true)
        }
        // A local Uri takes priority over the remote URL, the same rule the preview list uses.
        if (item.sourceUri == null) {
            ImageRequests.with(ivPic)
                    .load(item.remoteUrl)
                    .into(ivPic)
        } else {
            ImageRequests.with(ivPic)
                    .load(item.sourceUri)
                    .into(ivPic)
        }
    }

    /**
     * 获取accessoryId的JSON字符串
     */
    fun getImgsJson(): String {
        // Every entry is written with a trailing comma: for two pictures the text becomes
        // [{...},{...},] and replaceAfterLast swaps the final ",]" for "]". With no data there is
        // no "}", so the result stays [].
        val sb = StringBuilder("[")
        data.forEach {
            sb.append("{\"accessoryId\":\"")
                    .append(it.accessoryId)
                    .append("\",\"url\":\"")
                    .append(it.remoteUrl)
                    .append("\"},")
        }
        // 去掉最后一个对象后多余的逗号
        return sb.append("]").toString().replaceAfterLast("}", "]")
    }

    /**
     * 是否已经上传成功
     */
    fun isPictureUploadDone(): Boolean {
        // An empty list counts as done.
        return data.isEmpty() || data.all {
            it.isUploadingSuccess
        }
    }

    fun listUploadFailItem(): List<PicturePickerBean> {
        val failItems = mutableListOf<PicturePickerBean>()
        for (index:Int in data.indices) {
            // A picture counts as failed only when it is neither uploading nor succeeded, so one
            // still uploading is left out.
            if(!data[index].isUploading && !data[index].isUploadingSuccess){
                failItems.add(data[index])
            }
        }
        return failItems
    }

}
