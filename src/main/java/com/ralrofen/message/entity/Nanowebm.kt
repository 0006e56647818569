/*
 * Immutable, Java-serializable record of a clip's dimensions, duration, preview, size and URL.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Nanowebm(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    val url: String,
) : Serializable {
}
