/*
 * Serializable hobby entry with content and a Long id; as a non-data class it compares by
 * reference.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CustomizedHobbyEntity(
        @SerializedName("content")
        var content: String = "",
        @SerializedName("id")
        var id: Long = 0L
) : Serializable
