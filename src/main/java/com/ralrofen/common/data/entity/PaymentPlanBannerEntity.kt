/*
 * Banner data for a payment plan, with every field defaulting to empty or zero.
 */
package com.ralrofen.common.data.entity

data class PaymentPlanBannerEntity(
    var direct: String = "",
    var is_background: String = "",
    var location: Int = 0,
    var url: String = ""
)
