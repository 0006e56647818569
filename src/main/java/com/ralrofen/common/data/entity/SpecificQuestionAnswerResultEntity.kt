/*
 * Answer outcome where Gson fills result from the JSON key ret, and answerId defaults to empty.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class SpecificQuestionAnswerResultEntity(
    @SerializedName("ret")
    var result: Boolean = false,
    var answerId: String = ""
)
