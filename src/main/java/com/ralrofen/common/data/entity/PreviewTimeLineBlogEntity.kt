/*
 * Serializable preview of one timeline blog that holds plain picture URL strings, owner id, liked
 * state and counts.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * timeLineBlogId has no default, so unlike the caption preview it must always be supplied.
 */
data class PreviewTimeLineBlogEntity(
    var timeLineBlogId: String,
    var blogMomentsPictureUrls: List<String> = emptyList(),
    var liked: Int = 0,
    var userId: String = "",
    var likeCnt: Int = 0,
    var commentCnt: Int = 0
):Serializable
