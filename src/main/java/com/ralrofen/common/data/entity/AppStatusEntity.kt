package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Whether the app is down, disabled, or needs payment.
 */
data class AppStatusEntity(
    var downStatus: Int = 0,
    var disableStatus: Int = 0,
    var needPay: Int = 0
) : Serializable
