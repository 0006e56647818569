/*
 * Holds one key and label pair read by Gson, which also accepts "id" and "label" as field names;
 * the object is Serializable, and its string form shows only key and value.
 */
package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TypeEntity(
        @SerializedName(value = "key", alternate = ["id"])
        var key: Long = 0,
        @SerializedName(value = "value", alternate = ["label"])
        var value: String = "",
        var needGold: Boolean = false,
        var enableItem: Boolean = true,
        var customHeightKey: Int = 0
) : Serializable {
    override fun toString(): String {
        return "TypeEntity(key=$key, value='$value')"
    }
}
