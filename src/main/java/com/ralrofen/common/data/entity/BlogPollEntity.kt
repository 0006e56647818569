/*
 * Serializable, Gson-mapped blog poll entry whose fields default to empty or zero.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor, and Gson keeps these
 * defaults for missing keys.
 */
class BlogPollEntity(
    @SerializedName("blogId")
    var blogId: String = "",
    @SerializedName("cnt")
    var cnt: Int = 0,
    @SerializedName("descr")
    var descr: String = "",
    @SerializedName("optionId")
    var optionId: Int = 0,
    @SerializedName("polled")
    var polled: Int = 0,
    @SerializedName("rorder")
    var rorder: Int = 0) : Serializable
