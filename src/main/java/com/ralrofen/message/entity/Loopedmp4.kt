/*
 * Serializable media record like the others, but its duration is a fractional Double.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Loopedmp4(
    val dims: List<Int>,
    val duration: Double,
    val preview: String,
    val size: Int,
    val url: String
) : Serializable
