/*
 * Serializable question text with a count, defaulting to empty and zero.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class SpecificQuestionEntity(
	var question: String = "",
	var questionCount: Int = 0
) : Serializable
