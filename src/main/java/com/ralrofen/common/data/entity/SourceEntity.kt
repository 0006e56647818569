/*
 * Serializable, mutable record tying an answer to questions, all as strings; toQuestionId may be
 * null though it defaults to empty, and isMultiSelect defaults to null.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class SourceEntity(
    var answerChoice: String = "",
    var answerId: String = "",
    var answerOrder: String = "",
    var created: String = "",
    var questionId: String = "",
    var toQuestionId: String? = "",
    var isMultiSelect: String? = null,
) : Serializable
