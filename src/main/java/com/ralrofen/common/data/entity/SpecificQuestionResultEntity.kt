/*
 * Gson fills result from the JSON key "ret"; id keeps its own name.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class SpecificQuestionResultEntity(
    @SerializedName("ret")
    var result: Boolean = false,

    var id: String = ""
)
