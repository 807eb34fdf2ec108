/*
 * Supplies Gson with the full generic type for parsing lists of OrderCountBean.
 */
package com.melbenix.shop.bean

import com.google.gson.reflect.TypeToken

class OrderCountListType : TypeToken<List<OrderCountBean>>()
