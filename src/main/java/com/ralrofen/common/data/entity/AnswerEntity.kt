/*
 * Describes one selectable answer, linked to its question by id.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * By default an answer is unselected with zero percent.
 */
data class AnswerEntity(
    var answer: String = "",
    var answerId: String = "",
    var answerOrder: Int = 0,
    var questionId: String = "",
    var percent: Int = 0,
    var isSelect: Boolean = false
) : Serializable
