/*
 * Data class bundling whether a question was skipped, the nullable next question and its
 * fun-question count.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.FunQuestionCountEntity
import com.ralrofen.common.data.entity.QuestionEntity

/**
 * isSkip defaults to false, but questionEntity has no default despite being nullable, so callers
 * must always pass it, even as null.
 */
data class NeedNextAnswerQuestionEvent(var isSkip: Boolean=false, var questionEntity: QuestionEntity?, var funQuestionCount: FunQuestionCountEntity)
