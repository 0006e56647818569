/*
 * Serializable answer text, which Gson reads from the JSON key "a".
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AiAnswerEntity(
    @SerializedName("a")
    var answer: String = ""
) : Serializable
