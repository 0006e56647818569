package com.ralrofen.common.data.entity

/**
 * Groups a question's string ID, NAME and QUESTION_ORDER with its options.
 */
data class MillionaireQuestionEntity(
    var ID:String="",
    var NAME:String="",
    var OPTIONS:MutableList<MillionaireOptionEntity> = mutableListOf<MillionaireOptionEntity>(),
    var QUESTION_ORDER:String="",
)
