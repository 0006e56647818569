/*
 * Describes a topic cover that can come from the server, by id and URL, or from a bundled drawable
 * resource. It also carries a mutable flag for UI selection.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R

data class TopicCoverEntity(
    @SerializedName(value = "attach_id", alternate = ["coverId"])
    var coverId: String = "",
    @SerializedName(value = "url", alternate = ["coverUrl"])
    var coverUrl: String = "",
    val coverResource: Int = R.drawable.icon_topic_cover_1,
    var coverSelect: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TopicCoverEntity) return false

        if (coverId != other.coverId) return false
        if (coverUrl != other.coverUrl) return false
        if (coverResource != other.coverResource) return false
        // Selection takes part in equality, so the same cover selected and unselected compares
        // unequal and hashes differently.
        if (coverSelect != other.coverSelect) return false

        return true
    }

    override fun hashCode(): Int {
        var result = coverId.hashCode()
        result = 31 * result + coverUrl.hashCode()
        result = 31 * result + coverResource.hashCode()
        result = 31 * result + coverSelect.hashCode()
        return result
    }

    override fun toString(): String {
        return "TopicCoverEntity(coverId=$coverId, coverUrl=$coverUrl, coverResource=$coverResource, coverSelect=$coverSelect)"
    }

}
