/*
 * Serializable GIF media record; only url is reassignable, other fields stay fixed.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Gif(
    val dims: List<Int>,
    val duration: Int,
    val preview: String,
    val size: Int,
    var url: String
) : Serializable
