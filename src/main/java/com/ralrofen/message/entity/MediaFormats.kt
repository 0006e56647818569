/*
 * Groups fourteen renditions of one media item into a single Serializable value; every rendition
 * is a required, non-null constructor argument.
 */
package com.ralrofen.message.entity

import java.io.Serializable

/**
 * Java serialization of this object works only if every nested rendition type is Serializable too.
 */
data class MediaFormats(
    val gif: Gif,
    val gifpreview: Gifpreview,
    val loopedmp4: Loopedmp4,
    val mediumgif: Mediumgif,
    val mp4: Mp4,
    val nanogif: Nanogif,
    val nanogifpreview: Nanogifpreview,
    val nanomp4: Nanomp4,
    val nanowebm: Nanowebm,
    val tinygif: Tinygif,
    val tinygifpreview: Tinygifpreview,
    val tinymp4: Tinymp4,
    val tinywebm: Tinywebm,
    val webm: Webm
):Serializable
