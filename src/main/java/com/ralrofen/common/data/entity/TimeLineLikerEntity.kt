/*
 * Models one user's like on a timeline entry. Gson maps the JSON keys to the two fields, and the
 * user id is inherited from BaseUserStatusEntity. Equality and hashing depend only on the pair of
 * timeline id and user id.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TimeLineLikerEntity(
    @SerializedName("likeCreated")
    var likeCreated: Int = 0,

    @SerializedName("timelineId")
    var timelineId: String = ""
) : BaseUserStatusEntity(), Serializable {

    companion object {
        private const val serialVersionUID = 1003429430927589566L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass keeps subclass instances from ever matching. Because likeCreated is
        // ignored, two likes match whenever their user and timeline match.
        if (javaClass != other?.javaClass) return false

        other as TimeLineLikerEntity

        if (timelineId != other.timelineId) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timelineId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    override fun toString(): String {
        return "TimeLineLikerEntity(likeCreated=$likeCreated, timelineId=$timelineId)"
    }
}
