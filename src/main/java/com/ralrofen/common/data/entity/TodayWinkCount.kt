/*
 * Carries the JSON fields Gson maps for a user's daily wink count, along with its payment and
 * verification flags.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * This is not a data class and overrides no equals, so instances compare by identity.
 */
open class TodayWinkCount(
    @SerializedName("paymentNot")
    var paymentNot: String = "",
    @SerializedName("showMessage")
    var showMessage: String = "",
    @SerializedName("userId")
    var userId: String = "",
    @SerializedName("userVerifyRequired")
    var userVerifyRequired: Int = 0,
    @SerializedName("verifyRequired")
    var verifyRequired: Int = 0,
    @SerializedName("winkedCnt")
    var winkedCnt: Int = 0
) : Serializable
