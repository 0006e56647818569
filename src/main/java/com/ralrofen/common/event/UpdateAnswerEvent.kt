/*
 * Wraps one mutable QuestionEntity; the data class supplies equality, copy and toString.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

data class UpdateAnswerEvent(var questionEntity:QuestionEntity)
