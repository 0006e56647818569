/*
 * Maps a response's "ret" key onto result, alongside its attachments list.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class StoryResultEntity(
        @SerializedName("ret")
        var result: Int = 0,
        var attachments: MutableList<AttachmentEntity> = mutableListOf()
)
