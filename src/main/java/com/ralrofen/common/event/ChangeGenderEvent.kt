/*
 * Mutable data class wrapping one Int gender, which defaults to zero.
 */
package com.ralrofen.common.event

data class ChangeGenderEvent(var gender: Int = 0)
