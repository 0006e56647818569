package com.ralrofen.message.entity

import java.io.Serializable

/**
 * Class to hold Webm data
 * 这个是WEBM
 */
data class Webm (

    /**
     * Dimensions of media
     */
    val dims: List<Int>,

    /**
     * Duration of media
     * 长度
     */
    val duration: Int,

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
