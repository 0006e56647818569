/*
 * Serializable payload tying an answerId to a questionId with string content.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class PostAnswer(
    var answerId: String = "",
    var questionId: String = "",
    var content: String = ""
) : Serializable
