package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

/**
 * A specific question was answered or changed.
 */
class UpdateSpecificQuestionEvent(var question: QuestionEntity)
