/*
 * Serializable id and label pair stored in FirstDateIdeaEntity.gender, defaulting to 0 and empty.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class GenderEntity(
    @SerializedName("id")
    var id: Int = 0,
    @SerializedName("label")
    var label: String = "",
) : Serializable
