/*
 * Key-value pair that Gson fills from JSON fields named id and content.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class IcebreakerEntity(
    @SerializedName("id")
    var key: String = "",
    @SerializedName("content")
    var value: String = ""
)
