package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Report options list.
 */
data class ReportListEntity(
    @SerializedName(value = "descr")
    var descr: String = "",
    @SerializedName(value = "id")
    var id: String = "",
    @SerializedName(value = "items")
    var items: MutableList<ReportItemEntity> = arrayListOf()
): Serializable
