/*
 * Carries one story record, with its vote, comment, attachment and event fields, for Gson-style
 * deserialization and passing around as Serializable. Reading content cleans the stored text, and
 * eventDesc is worked out from eventType on each read.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.libs.extend.cleanString
import java.io.Serializable

data class MoreInfoStoryEntity(
    var subCategoryId: Long = 0,

    var categoryName: String = "",

    val categoryId: Long = 0,

    val approvedTime: String = "",

    val approvedBy: String = "",

    @SerializedName("verifiedIncome")
    var verifiedIncome: Int = 0,

    @SerializedName("verifiedIncomeType")
    var verifiedIncomeType: Int = 0,

    var isVoted: Int = 0,

    var voteCnt: Int = 0,

    @SerializedName("smallerContent")
    var smallerContent: String = "",

    @SerializedName("totalCommentNum")
    var totalCommentNum: Int = 0,

    var attachments: MutableList<AttachmentEntity> = mutableListOf(),

    var comments: MutableList<MoreInfoComment> = mutableListOf(),

    @SerializedName("videoAttachments")
    var videoAttachments: MutableList<ProfileVideoEntity> = mutableListOf(),

    var isSubscribed: Int = 0,

    var scrollIndex: Int = 0,

    var eventType: String = "",

    var eventTypePending: String = "",

    var otherEventTypeDesc: String? = null,

    var otherEventTypeDescPending: String? = null

) : BaseUserStatusEntity(), Serializable {

    /**
     * Declared in the body, so it is left out of the data class equals, hashCode, copy and
     * toString; the field keeps the raw text while every read runs cleanString.
     */
    var content: String = ""
        get() {
            return field.cleanString()
        }
        set(value) {
            field = value
        }

    var eventDesc: String = ""
        get() {
            if(eventType.isNullOrEmpty()) return ""
            // Code "100" skips the lookup and returns the free-text otherEventTypeDesc, or an
            // empty string when that is null.
            if(eventType == "100" ){//other event
                return otherEventTypeDesc ?: ""
            }
            // Other codes return the descr of the first companion type whose id equals eventType,
            // else an empty string.
            return CompanionTypeManager.getInstance().companionTypeList.firstOrNull { it.id == eventType }?.descr ?: ""
        }
}
