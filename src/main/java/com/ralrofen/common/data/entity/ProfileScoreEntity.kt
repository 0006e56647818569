/*
 * Groups a user's profile completeness scores by section, plus a total. Gson fills userId from
 * "ProfileCompleteScoreUserId".
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class ProfileScoreEntity(
    @SerializedName("ProfileCompleteScoreUserId")
    val userId: String,
    val basicScore: ScoreEntity,
    val myInfoScore: ScoreEntity,
    val photoScore: ScoreEntity,
    val textScore: ScoreEntity,
    val totalScore: TotalScoreEntity
)
