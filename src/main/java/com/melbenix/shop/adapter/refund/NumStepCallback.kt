/*
 * A callback for a number stepper that stores the chosen count as text in its bean; for example, 3
 * becomes "3".
 */
package com.melbenix.shop.adapter.refund

import com.melbenix.shop.bean.SelectRefundGoodsBean

class NumStepCallback(private val bean: SelectRefundGoodsBean) :
    Function1<Int, Unit> {

    override fun invoke(p1: Int) {
        applyNum(p1)
    }

    fun applyNum(num: Int) {
        bean.num = num.toString()
    }
}
