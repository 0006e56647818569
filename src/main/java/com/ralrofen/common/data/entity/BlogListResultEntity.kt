package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * @Description 日志列表结果
 */
data class BlogListResultEntity(
    @SerializedName(value = "results") var results: MutableList<BlogEntity>
) : Serializable
