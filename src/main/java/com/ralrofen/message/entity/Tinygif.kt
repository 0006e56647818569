/*
 * Serializable record of one media variant: its dims list, duration, preview, size and url.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Tinygif(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    val url: String
) : Serializable
