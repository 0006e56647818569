/*
 * Plain class rather than a data class, so equality compares references; type defaults to 1.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

class HelpCenterEntity(
    @SerializedName("answer")
    var answer: List<Any> = ArrayList(),
    @SerializedName("help")
    var help: String = "",
    var type: Int = 1
)
