/*
 * Serializable attachment record; every field has a default, so it can be built with no arguments.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class StoryAttachEntity(
    val id: String = "",
    val url: String = "",
    val isMainPhoto: Int = 0,
):Serializable
