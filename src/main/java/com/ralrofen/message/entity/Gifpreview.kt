/*
 * Serializable media record with dimensions, duration, preview, size and url, all read-only.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Gifpreview(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    val url: String
) : Serializable
