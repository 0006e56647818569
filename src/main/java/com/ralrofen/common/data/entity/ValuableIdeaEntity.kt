/*
 * Carries one idea with its author, type, comments and attachments as a Serializable value;
 * comments may be null while attachments default to empty, and only attachScrollPosition can be
 * reassigned.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class ValuableIdeaEntity(
    val avatar: String? = null,
    val avatarThumb: String? = null,
    val comments: MutableList<ValuableIdeaCommentEntity>? = null,
    val content: String? = null,
    val created: String? = null,
    val ideaId: String? = null,
    val typeDescr: String? = null,
    val typeId: String? = null,
    val userId: String? = null,
    val username: String? = null,
    val attachments: List<ValuableIdeaAttachEntity> = emptyList(),
    var attachScrollPosition: Int = 0 // 用于保存附件滚动的位置
) : Serializable
