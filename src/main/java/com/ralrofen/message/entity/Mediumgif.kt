/*
 * Serializable rendition record; every field is required, and the length of dims is not checked.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Mediumgif(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    val url: String
):Serializable
