/*
 * Maps the short JSON keys "q" and "a" to an FAQ question and answer.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class FaqEntity(
        @SerializedName("q")
        var question: String = "",
        @SerializedName("a")
        var answer: String = ""
)
