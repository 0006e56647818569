/*
 * Holds one comment on a treatment story as seven string fields, extending BaseUserStatusEntity.
 * Equality and hashing use only those seven fields and ignore anything the base class holds.
 */
package com.ralrofen.common.data.entity

data class TreatmentStoryComment(
    var avatarId: String = "",
    var commentId: String = "",
    var content: String = "",
    var countCode: String = "",
    var picCnt: String = "",
    var stateAbbr: String = "",
    var verifiedIncome: String = ""
) : BaseUserStatusEntity() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is check lets a subclass instance equal this one. No base-class field is compared,
        // so comments from different users with identical fields are treated as equal.
        if (other !is TreatmentStoryComment) return false

        if (avatarId != other.avatarId) return false
        if (commentId != other.commentId) return false
        if (content != other.content) return false
        if (countCode != other.countCode) return false
        if (picCnt != other.picCnt) return false
        if (stateAbbr != other.stateAbbr) return false
        if (verifiedIncome != other.verifiedIncome) return false

        return true
    }

    override fun hashCode(): Int {
        var result = avatarId.hashCode()
        result = 31 * result + commentId.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + countCode.hashCode()
        result = 31 * result + picCnt.hashCode()
        result = 31 * result + stateAbbr.hashCode()
        // Field order matters: each step multiplies the previous result by 31, so swapping two
        // fields changes the hash.
        result = 31 * result + verifiedIncome.hashCode()
        return result
    }

    override fun toString(): String {
        return "TreatmentStoryComment(avatarId=$avatarId, commentId=$commentId, content=$content, countCode=$countCode, picCnt=$picCnt, stateAbbr=$stateAbbr, verifiedIncome=$verifiedIncome)"
    }
}
