/*
 * Wraps question data with an integer code and a message.
 */
package com.ralrofen.common.data.entity

data class StdQuestionEntity(
    val code: Int,
    val data: StdQuestionData,
    val message: String
)
