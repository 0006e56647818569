/*
 * Has the same shape as Nanogif, including the Int duration, but is a separate Serializable type.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Nanogifpreview(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    val url: String
): Serializable
