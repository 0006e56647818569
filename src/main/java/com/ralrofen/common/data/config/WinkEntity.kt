/*
 * Serializable record read by Gson under the keys descr, id and isCustomType, with empty or zero
 * defaults.
 */
package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WinkEntity(
        @SerializedName("descr")
        var descr: String = "",
        @SerializedName("id")
        var id: String = "",
        @SerializedName("isCustomType")
        var isCustomType: Int = 0
) : Serializable
