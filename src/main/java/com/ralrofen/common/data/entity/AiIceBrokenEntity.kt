/*
 * Serializable content with a float score, which are empty and zero by default.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class AiIceBrokenEntity(
    var content: String = "",
    var score: Float = 0F,
) : Serializable
