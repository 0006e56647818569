/*
 * Groups one question with its parsed answers and a count kept as text.
 */
package com.ralrofen.common.data.entity

data class StdDetailsEntity(
    val question: StdQuestionItemEntity,
    val answers: List<StdAnswerEntity>,
    val count: String
)
