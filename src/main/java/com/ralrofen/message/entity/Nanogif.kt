/*
 * Has the same fields as Mp4, except that duration is an Int rather than a Double.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Nanogif(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    val url: String
): Serializable
