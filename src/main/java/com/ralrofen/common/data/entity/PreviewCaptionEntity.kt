/*
 * Serializable preview of one timeline blog: captioned pictures, owner id, liked state, and like
 * and comment counts.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Every property has a default, so a no-argument constructor is also generated.
 */
data class PreviewCaptionEntity(
    var timeLineBlogId: String = "",
    var captionWithPictureUrls: List<LuxyCaptionWithPicture> = emptyList(),
    var liked: Int = 0,
    var userId: String = "",
    var likeCnt: Int = 0,
    var commentCnt: Int = 0
):Serializable
