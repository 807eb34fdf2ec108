/*
 * Shows bulletins in a scrolling marquee: the list goes to startWithList, and each bulletin is
 * displayed by its title through getItemText.
 */
package com.melbenix.shop.view

import android.content.Context
import android.util.AttributeSet
import com.melbenix.shop.bean.BulletinBean
import com.sunfusheng.marqueeview.MarqueeView

class HomeMarqueeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :   MarqueeView<BulletinBean>(context, attrs) {

    /**
     * A null bulletin or a null title gives null text.
     */
    override fun getItemText(item: BulletinBean?): CharSequence? = item?.title

    /**
     * Shows one line per bulletin title.
     */
    fun addBulletins(list: List<BulletinBean>?) {
        startWithList(list)
    }
}
