package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * 经验分享分类标签
 */
data class ValuableIdeaTypes(
    val descr: String? = null,
    val id: String? = null
) : Serializable
