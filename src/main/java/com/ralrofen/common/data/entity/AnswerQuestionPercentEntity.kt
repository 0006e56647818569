/*
 * Pairs an answer id with its integer percentage, defaulting to zero.
 */
package com.ralrofen.common.data.entity

class AnswerQuestionPercentEntity {
    var percentage: Int = 0
    var answer_id: String = ""
}
