/*
 * Bottom-sheet dialog where the user picks a goods spec and quantity, then taps one of the action
 * buttons the current mode defines. setGoodsData stores specs, cover and group size and pre-checks
 * default SKUs that are not sold out; onCreate inflates the layout and builds the buttons through
 * updateMode. Each check in the adapter goes through onSkuChecked, which refreshes price, spec
 * label, stock, stepper range and cover, then notifies onCheckedListener. Taps reach
 * onButtonClickedListener through ButtonClickListener. View fields stay null until onCreate, so
 * every UI write uses safe calls.
 */
package com.melbenix.shop.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.image.glide.ImageRequests
import app.prefs.FormatUtils
import app.purchase.map.SkuButtonType
import app.purchase.map.SkuMode as SkuPickerMode
import app.toast.ScreenUtil
import com.melbenix.shop.R
import com.melbenix.shop.adapter.goods.GoodsSkuPickerAdapter
import com.melbenix.shop.bean.GoodsDetailBean
import com.melbenix.shop.bean.GoodsSkuBean
import com.melbenix.shop.view.NumberStepView
import com.melbenix.shop.view.layout.manager.FlowLayoutManager

class SkuBottomSheetDialog(
    context: Context,
    private var onCheckedListener: ((GoodsSkuBean) -> Unit)?,
    internal var onButtonClickedListener: ((SkuBottomSheetDialog, GoodsSkuBean, Int, SkuButtonType) -> Unit)?
) :
    AppCompatDialog(context, R.style.NoteBottomSheetDialog) {

    /**
     * Internal so ButtonClickListener can read the checked item; each check in the adapter calls
     * onSkuChecked.
     */
    internal val adapter = GoodsSkuPickerAdapter { onSkuChecked(it) }
    private var datas: List<GoodsSkuBean>? = null
    /**
     * Chooses which buttons are built and which price field is the main price.
     */
    private var mode = SkuPickerMode.MODE_NORMAL

    private var goodsCover: String? = null
    /**
     * Read only while buttons are built, so it must be set by setGoodsData before onCreate or a
     * mode change.
     */
    private var groupScale: String? = ""

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sku_bottom_sheet, null, false)

        val skuPicker = view.findViewById<RecyclerView>(R.id.skuPicker)
        ns = view.findViewById(R.id.ns_num)
        tvPrice = view.findViewById(R.id.tv_price)
        tvOriginalPrice = view.findViewById(R.id.tv_original_price)
        tvSku = view.findViewById(R.id.tv_sku)
        tvStoke = view.findViewById(R.id.tv_stoke)
        llButton = view.findViewById(R.id.ll_button)
        ivCover = view.findViewById(R.id.iv_cover)

        // Strikes through the original price.
        tvOriginalPrice?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

        skuPicker.layoutManager = FlowLayoutManager(context, false)
        skuPicker.animation = null
        skuPicker.itemAnimator = null
        skuPicker.adapter = adapter
        // Binds the list stored by setGoodsData, which may have been called before the view
        // existed.
        adapter.setNewData(datas)
        adapter.expandAll()

        // Starts at 1; onSkuChecked below clamps it to the SKU's limit.
        ns?.setNumber(1)

        updateMode(this.mode)
        // A null checked item clears the prices and shows stock 0.
        onSkuChecked(adapter.getCheckedItem())

        val ivClose = view.findViewById<View>(R.id.iv_close)
        ivClose.setOnClickListener {
            dismiss()
        }

        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(view)
        window?.setGravity(Gravity.BOTTOM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Sheet takes 75% of screen height, e.g. 2000 px gives 1500.
        window?.attributes?.height = (ScreenUtil.getScreenHeight(context) * 0.75).toInt()
    }

    private fun onSkuChecked(bean: GoodsSkuBean?) {
        updatePrice(bean)
        // Label is "spec" or "spec(code)", e.g. "Red(R01)".
        if (bean?.specCode.isNullOrEmpty()) {
            tvSku?.setText(bean?.spec)
        } else {
            tvSku?.setText("${bean?.spec}(${bean?.specCode})")
        }
        val stock = bean?.stock ?: 0
        tvStoke?.text = "库存：$stock"

        // Quantity cap is min(rushAmount, stock), with rushAmount 99 when absent; e.g. rushAmount
        // 5 and stock 3 give 3, so a stepper at 4 drops to 3.
        val rushAmount = bean?.rushAmount ?: 99
        val borderValue = rushAmount.coerceAtMost(stock)
        // Clamps the current value before narrowing the range.
        ns?.apply { setNumber(getNumber().coerceAtMost(borderValue)) }
        ns?.setRange(1, borderValue)

        ivCover?.let {
            // Prefers the SKU image, falling back to the goods cover.
            ImageRequests.with(it).load(bean?.image ?: goodsCover).into(it)
        }
        if (bean != null) {
            this.onCheckedListener?.invoke(bean)
        }
    }

    private var llButton: LinearLayout? = null
    private var tvPrice: TextView? = null
    private var tvOriginalPrice: TextView? = null
    private var tvSku: TextView? = null
    private var tvStoke: TextView? = null
    private var tvBtnAlonePrice: TextView? = null
    private var tvBtnGroupPrice: TextView? = null
    internal var ns: NumberStepView? = null
    private var ivCover: ImageView? = null

    private fun setDatas(datas: List<GoodsSkuBean>?) {
        this.datas = datas
        adapter.setNewData(datas)
        adapter.expandAll()
        datas?.forEachIndexed { index, goodsSkuBean ->
            if (goodsSkuBean.isDefaultSku && !goodsSkuBean.isSoldOut) {
                adapter.check(index)
            }
        }
    }

    private fun setGoodsCover(goodsCover: String?) {
        this.goodsCover = goodsCover
        ivCover?.let {
            ImageRequests.with(it).load(goodsCover).into(it)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateMode(mode: SkuPickerMode) {
        // Clears old buttons so a mode change does not add duplicates.
        llButton?.removeAllViews()

        // Runs before the new buttons exist, so their price views are filled by a later
        // updatePrice, such as the one in show(mode).
        updatePrice(adapter.getCheckedItem())

        mode.buttons.forEach {
            llButton?.apply {
                val context = this@SkuBottomSheetDialog.context
                val view = it.createView(context)

                // Kept so updatePrice can write the retail price onto this button.
                if (it == SkuButtonType.BUY_ALONE) {
                    tvBtnAlonePrice = view.findViewById(R.id.tv_btn_price)
                }
                if (it == SkuButtonType.OPEN_GROUP || it == SkuButtonType.JOIN_GROUP) {
                    tvBtnGroupPrice = view.findViewById(R.id.tv_btn_group_price)
                    view.findViewById<TextView?>(R.id.tv_people)?.text = "${groupScale}人团"
                }

                view.setOnClickListener(ButtonClickListener(it, this@SkuBottomSheetDialog))
                addView(view)
            }
        }

        // Equal weights split the row evenly among the buttons; the cast relies on addView giving
        // LinearLayout params.
        llButton?.children?.forEach {
            val layoutParams = it.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 1f
            it.layoutParams = layoutParams
        }
    }

    private fun updatePrice(sku: GoodsSkuBean?) {
        if (sku == null) {
            tvPrice?.text = null
            tvOriginalPrice?.text = null
            return
        }
        // Main price follows the mode: retail for normal and buy-alone, group for the group modes,
        // rush price for MODE_RUSH.
        val price = when (mode) {
            SkuPickerMode.MODE_NORMAL -> sku.retailPrice
            SkuPickerMode.MODE_BUY_ALONE -> sku.retailPrice
            SkuPickerMode.MODE_OPEN_GROUP -> sku.groupPrice
            SkuPickerMode.MODE_JOIN_GROUP -> sku.groupPrice
            SkuPickerMode.MODE_GROUP -> sku.groupPrice
            SkuPickerMode.MODE_RUSH -> sku.rushPrice
        }
        val priceFormat = FormatUtils.formatPrice(price)
        val retailPrice = FormatUtils.formatPrice(sku.retailPrice) //单买
        val groupPrice = FormatUtils.formatPrice(sku.groupPrice)   //团购价
        // Button labels always show retail and group prices, whatever the mode.
        tvBtnAlonePrice?.text = retailPrice
        tvBtnGroupPrice?.text = groupPrice

        tvPrice?.text = priceFormat

        tvOriginalPrice?.text = FormatUtils.formatPrice(sku.origPrice)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(context)
    }

    /**
     * Call before showing; groupScale is read only when buttons are built.
     */
    fun setGoodsData(bean: GoodsDetailBean?) {
        setDatas(bean?.specs)
        setGoodsCover(bean?.coverImage)
        groupScale = bean?.groupLimit
    }

    fun show(mode: SkuPickerMode) {
        // Buttons are rebuilt only on a mode change; the first show in MODE_NORMAL relies on the
        // buttons built in init.
        if (mode != this.mode) {
            this.mode = mode
            this.updateMode(mode)
        }
        // Refreshes prices each time so the button price labels reflect the checked SKU.
        updatePrice(adapter.getCheckedItem())
        this.show()
    }

    override fun show() {

        // Rebinds the stored list on every show.
        adapter.setNewData(datas)
        adapter.expandAll()

        super.show()
    }
}
