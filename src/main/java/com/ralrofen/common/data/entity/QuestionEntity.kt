/*
 * Holds one question with its order, answer counts, chosen answer id and a mutable list of answer
 * options, serializable as one object.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class QuestionEntity(
    var question: String = "",
    var questionId: String = "",
    var questionOrder: Int = 0,
    var answeredCount: Int = 0,
    var answerId: String = "",
    var answers: MutableList<AnswerEntity> = mutableListOf(),
    var questionTotal: Int = 0,
    var questionComments: String = ""
): Serializable
