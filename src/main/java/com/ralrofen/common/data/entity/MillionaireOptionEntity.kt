package com.ralrofen.common.data.entity

/**
 * Holds one option as snake_case strings; isSelect starts false and is set separately from the
 * other fields.
 */
data class MillionaireOptionEntity(
    var option_order:String="",
    var option_value:String="",
    var question_id:String="",
    var question_option_id:String="",
    var score:String="",
    var isSelect:Boolean=false
)
