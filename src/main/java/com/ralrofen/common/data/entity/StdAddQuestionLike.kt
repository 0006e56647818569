/*
 * Carries a nullable question id, empty by default, and a liked flag defaulting to false.
 */
package com.ralrofen.common.data.entity

data class StdAddQuestionLike(
    var questionId: String? = "",
    var liked: Boolean = false
)
