/*
 * One survey question with its answer options; isMultiSelect is held as a string.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class SurveyUserOriginEntity(
    var answers: MutableList<SourceEntity> = mutableListOf(),
    var created: String = "",
    var question: String = "",
    var questionId: String = "",
    var isMultiSelect : String = "",
): Serializable
