/*
 * Event data for one question category; only flurryKey has no default.
 */
package com.ralrofen.user.entity

class QuestionCategoriesEvent(
	val title: String = "",
	val type: Int = 0,
	val image: Int = 0,
    val flurryKey: String
)
