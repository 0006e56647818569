/*
 * Holds the display strings and numeric pricing values for one purchasable sku as a single mutable
 * record, with every field defaulting to an empty string, zero, or false, except isSub, which
 * defaults to true.
 */
package com.ralrofen.payment.modle

/**
 * Because every parameter has a default, the class can be built with no arguments. Equality and
 * hashCode cover every field, and all fields are var, so changing one after putting the object in
 * a hash-based collection changes its hash.
 */
data class SkuShowTextBean(
    var payTime: String = "",
    var payMoPrice: String = "",
    var payMoPriceMMFormat: String = "",
    var paySave: String = "",
    var paySumPrice: String = "",//sumPrice
    var isSub: Boolean = true,//包月还是终身
    var sku: String = "",
    var price: Float = 0.0f,
    var month: Int = 0,
    var unit: String = "",
    var introductoryPrice: String = "",
    var introductorySumPrice: String = "",
    var introductoryPayMoPrice: String = "",
    var isSelect: Boolean = false,
    var topTip: String = "",
    var isActivity: Boolean = false,
    var activityPaySave: String = "",
    var sumIntroductoryPrice: Float = 0f,
    var coinCount: Int = 0,
    var originalPrice: String = "", // 还价前金额
    var isWeekType: Boolean = false, // 标记是否是周机制
    var priceCurrencyCode: String = "",
    var inviteFreeDay: Int = 0,
)
