package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 热门搜索
 */
class SearchHotKeyBean(
    var wordName: String = ""
) : Base()
