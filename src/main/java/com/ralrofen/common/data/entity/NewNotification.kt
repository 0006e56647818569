/*
 * Wraps a total count that arrives as a String under the key "total".
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NewNotification(
    @SerializedName("total")
    var total: String = ""
) : Serializable
