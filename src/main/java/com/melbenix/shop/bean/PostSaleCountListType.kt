/*
 * Supplies Gson with the generic list type for after-sale count parsing.
 */
package com.melbenix.shop.bean

import com.google.gson.reflect.TypeToken

class PostSaleCountListType : TypeToken<List<OrderCountBean>>()
