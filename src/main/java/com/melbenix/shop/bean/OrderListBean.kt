/*
 * Order list row; hasExpress is true once logisticsNum is above zero.
 */
package com.melbenix.shop.bean

/**
 * 订单
 */
class OrderListBean : OrderBean<OrderListGoodsBean>() {
    fun hasExpress(): Boolean {
        return logisticsNum > 0
    }
}
