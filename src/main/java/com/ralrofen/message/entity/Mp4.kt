/*
 * Describes an MP4 media item by dims, a Double duration, preview, size and url, and is marked
 * Serializable.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Mp4(
    val dims: List<Int>,
    val duration: Double,
    val preview: String,
    val size: Int,
    val url: String
): Serializable
