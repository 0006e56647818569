/*
 * Mutable, Serializable record of one treatment story, holding its comments, voters and author
 * profile together with the story text.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * All fields are required vars; commentCnt is stored apart from comments, so nothing here keeps
 * that count equal to the list size.
 */
data class StdTreatmentStoryEntity(
    var advice: String,
    var anonymous: String,
    var authorId: String,
    var commentCnt: Int,
    var comments: MutableList<TreatmentStoryComment>,
    var details: String,
    var disability: Long,
    var dosages: String,
    var efficacy: String,
    var isVoted: Int,
    var otherTreatments: String,
    var profile: Profile,
    var sideEffects: String,
    var storyId: String,
    var title: String,
    var username: String,
    var voters: MutableList<Voter>
): Serializable
