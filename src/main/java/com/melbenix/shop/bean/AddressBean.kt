package com.melbenix.shop.bean

import com.melbenix.shop.base.Base

/**
 * 收货地址
 */
class AddressBean(
    var id: String? = null,
    var consignee: String? = null,
    var phone: String? = null,
    var address: String? = null,
    var fullAddress: String? = null,
    var isDefault: Boolean = false,
    var provinceId: String? = null,
    var province: String? = null,
    var cityId: String? = null,
    var city: String? = null,
    var districtId: String? = null,
    var district: String? = null
) : Base()
