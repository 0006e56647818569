package com.ralrofen.message.entity

import java.io.Serializable

/**
 * Class to hold Tinymp4 data
 * 这个是预览MP4
 */
data class Tinymp4 (

    /**
     * Dimensions of media
     */
    val dims: List<Int>,

    /**
     * Duration of media
     * 长度
     */
    val duration: Double,

    /**
     * Preview of media
     * 预览Image
     */
    val preview: String,

    /**
     * Size of media
     * 大小
     */
    val size: Int,
    /**
     * URL to media
     */
    val url: String) : Serializable
