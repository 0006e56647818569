/*
 * Holds one story record as a Serializable data class: the author, profile, comment list, voter
 * list and attachments, with mostly mutable fields.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Only text, subject, attachments and attachScrollPosition have defaults, so every other field
 * must be passed on construction.
 */
data class StdInspirationalStoryEntity(
    var text: String = "",
    var subject: String = "",
    var advice: String,
    var anonymous: String,
    var authorId: String,
    var commentCnt: Int,
    var comments: MutableList<TreatmentStoryComment>,
    var details: String,
    var disability: String,
    var dosages: String,
    var efficacy: String,
    var isVoted: Int,
    var profile: Profile,
    var sideEffects: String,
    var storyId: String,
    var username: String,
    var voters: MutableList<Voter>,
    val attachments: List<StoryAttachEntity> = emptyList(),
    var attachScrollPosition: Int = 0
): Serializable
