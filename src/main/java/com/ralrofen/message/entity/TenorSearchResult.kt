/*
 * Serializable record of one search result; property names keep snake_case, such as
 * content_description and media_formats, and created is a Double.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class TenorSearchResult(
    val content_description: String,
    val created: Double,
    val flags: List<String>,
    val hasaudio: Boolean,
    val id: String,
    val itemurl: String,
    val media_formats: MediaFormats,
    val tags: List<String>,
    val title: String,
    val url: String
) : Serializable
