/*
 * Matches Mp4 field for field, keeping duration as a Double, but is its own Serializable type.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Nanomp4(
    val dims: List<Int>,
    val duration: Double,
    val preview: String,
    val size: Int,
    val url: String
): Serializable
