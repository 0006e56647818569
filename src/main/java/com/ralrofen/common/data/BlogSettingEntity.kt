/*
 * Gson-serializable blog settings holding the comment status plus the current and pending name and
 * description, each defaulting to an empty string.
 */
package com.ralrofen.common.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BlogSettingEntity(
    @SerializedName("commentStatus")
    val commentStatus: String = "",

    @SerializedName("description")
    val description: String = "",

    @SerializedName("descriptionPending")
    val descriptionPending: String = "",

    @SerializedName("name")
    val name: String = "",

    @SerializedName("namePending")
    val namePending: String = ""
): Serializable
