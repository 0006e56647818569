/*
 * Wraps an answered question; as a data class it has value equality.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

data class AnswerQuestionEvent(var questionEntity: QuestionEntity)
