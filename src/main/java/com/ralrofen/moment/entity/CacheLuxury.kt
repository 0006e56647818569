/*
 * Serializable draft holding text, captioned pictures and tags; momentTags has no default, so
 * callers must supply it.
 */
package com.ralrofen.moment.entity

import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.TagEntity

import java.io.Serializable

data class CacheLuxury(
    var content: String = "",
    var photoPath: MutableList<LuxyCaptionWithPicture> = mutableListOf(),
    var momentTags: MutableList<TagEntity>
) : Serializable
