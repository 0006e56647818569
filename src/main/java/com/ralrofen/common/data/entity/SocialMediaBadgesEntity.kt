/*
 * Describes a social media badge and its attachments; only icon can change after construction.
 */
package com.ralrofen.common.data.entity

/**
 * attachments, status, type and typeDescr have no defaults and must be passed.
 */
data class SocialMediaBadgesEntity (
        val account_url   : String? = "",
        val attachments   : List<SocialBadgesAttachmentEntity>?,
        val followers     : String  = "",
        val followersFormat : String  = "",
        val reject_reason : String  = "",
        val status        : String,
        val type          : String,
        val typeDescr     : String,

        var icon          : Int = 0
)
