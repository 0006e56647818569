/*
 * Carries a nullable question id, empty by default, and an isDelete flag defaulting to false.
 */
package com.ralrofen.common.data.entity

data class StdAddCommentEvent(
    var questionId: String? = "",
    var isDelete: Boolean = false
)
