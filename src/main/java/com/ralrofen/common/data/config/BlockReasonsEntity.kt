package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Block reason option.
 */
class BlockReasonsEntity(
        var reason: String = "",
        @SerializedName(value = "reason_id")
        var id: String = "",
        var checked: Boolean = false
): Serializable
