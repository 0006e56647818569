/*
 * Holds one read-only content string, empty by default and compared by value.
 */
package com.ralrofen.common.event

data class UpdateExperienceEvent(val content:String = "")
