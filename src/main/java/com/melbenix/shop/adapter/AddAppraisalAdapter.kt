/*
 * Shows each product to be appraised as a row with its name, spec, image, star rating, text box
 * and a four-column picture grid, and serialises all rows into one JSON array string. Star and
 * text edits are written back into each row's bean through RatingChangeListener and the bean's
 * textWatch, so getCommentInfo and the check methods read the latest input. The add-picture tile
 * at the end of each grid passes the row's position to the constructor's listener.
 */
package com.melbenix.shop.adapter

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.melbenix.shop.R
import com.melbenix.shop.base.BaseRecyclerAdapter
import com.melbenix.shop.bean.AddAppraisalBean
import com.melbenix.shop.view.RatingBar
import app.image.glide.ImageRequests

class AddAppraisalAdapter(
    private val onFootClickListener: ((adapter: AddAppraisalAdapter, position: Int) -> Unit)?
) : BaseRecyclerAdapter<AddAppraisalBean>(R.layout.item_add_appraisal) {

    /**
     * The JSON is built by hand: only content is escaped, score is appended without quotes, and
     * the other values go in as they stand. One row with no pictures gives [{...,"imgs":[]},], and
     * the final replaceAfterLast turns the closing ",]" into "]". An empty list yields "[]", which
     * has no "}" and is returned unchanged.
     */
    fun getCommentInfo(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("[")
        for (bean in data) {
            stringBuilder.append("{")
                .append("\"productId\":\"").append(bean.productId).append("\",")
                .append("\"specId\":\"").append(bean.specId).append("\",")
                .append("\"score\":").append(bean.rating).append(",")
                .append("\"content\":\"")
                // escape the user's text so it stays a valid JSON string
                .append(
                    if (bean.content.isNullOrEmpty()) "" else bean.content.toString()
                        .replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r")
                )
                .append("\",")
                .append("\"imgs\":[")
            for (picture in bean.pictures) {
                stringBuilder.append("{")
                    .append("\"accessoryId\":").append("\"").append(picture.accessoryId).append("\",")
                    .append("\"url\":").append("\"").append(picture.remoteUrl).append("\"")
                    .append("}").append(",")
            }
            // Removes the comma after the last picture; with no pictures the builder ends in "[",
            // so nothing is cut.
            if (stringBuilder.endsWith("},"))
                stringBuilder.replace(stringBuilder.length - 1, stringBuilder.length, "")
            stringBuilder.append("]")
                .append("}").append(",")
        }
        stringBuilder.append("]")
        // drops the trailing comma after the last item
        return stringBuilder.toString().replaceAfterLast("}", "]")
    }

    fun isAppraisalEmpty(): Boolean {
        return data.any { it.isEmpty() }
    }

    /**
     * An item counts as done when it has no pictures or all its pictures have uploaded
     * successfully.
     */
    fun isPictureUploadDone(): Boolean {
        // An empty list counts as done.
        return data.all {
            it.pictures.isEmpty() || it.pictures.all { pic -> pic.isUploadingSuccess }
        }
    }

    fun listUploadFailItem(): List<AddAppraisalBean> {
        return data.filter {
            // Only rows with a picture that has stopped without success are listed; pictures still
            // uploading do not count as failed.
            it.pictures.any { pic -> !pic.isUploading && !pic.isUploadingSuccess }
        }
    }

    override fun convert(helper: BaseViewHolder, item: AddAppraisalBean) {
        // Holders are not recycled, so an EditText already carrying one bean's textWatch is not
        // rebound to another bean.
        helper.setIsRecyclable(false)
        helper.setText(R.id.tv_name, item.name)
            .setText(R.id.tv_specification, item.specName)
            .getView<ImageView>(R.id.iv_product)
            ?.let {
                ImageRequests.with(it).load(item.image).into(it)
            }

        helper.getView<RatingBar>(R.id.rating)?.let {
            it.setStarMark(item.rating.toFloat())
            it.setOnStarChangeListener(RatingChangeListener(item))
        }

        helper.getView<EditText>(R.id.et_appraisal)?.let {
            it.setText(item.content)
            it.setSelection(it.text.length)
            it.addTextChangedListener(item.textWatch)
        }

        helper.getView<RecyclerView>(R.id.rv_picture)?.let {
            // The layout manager and picture adapter are set up once per grid; later binds only
            // replace its data and footer.
            if (it.adapter == null) {
                it.layoutManager = GridLayoutManager(mContext, 4)
                it.adapter = PicturePickerAdapter()
            }
            var adapter = it.adapter as PicturePickerAdapter
            adapter.setNewData(item.pictures)
            adapter.setFooterViewAsFlow(true)
            val footer = LayoutInflater.from(mContext).inflate(R.layout.item_add_pic, it, false)
            footer.setOnClickListener {
                // The position is read when the tile is clicked, not when the row was bound.
                onFootClickListener?.invoke(this, helper.adapterPosition)
            }
            adapter.setFooterView(footer)
        }
    }
}
