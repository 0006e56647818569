/*
 * Wraps a boolean result flag with per-answer percentages, empty by default.
 */
package com.ralrofen.common.data.entity

class AnswerQuestionResultEntity {
    var ret:Boolean = false
    var percentageData: List<AnswerQuestionPercentEntity> = ArrayList()

}
