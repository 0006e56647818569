/*
 * Holds one timeline post as parsed by Gson: attachments, comments, likes, hashtags, video
 * counters and poll data, plus the user status fields from BaseUserStatusEntity. The timelineType
 * string says what kind of post it is, matched against the TYPE_ codes in the companion. Identity
 * is the timeline id alone, and the description is cleaned whenever it is read.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.replace160Space
import java.io.Serializable

class TimeLineEntity
(   @SerializedName("attachments") var attachments: List<AttachmentEntity> = emptyList(),
    @SerializedName("comments") var comments: MutableList<TimeLineCommentEntity> = mutableListOf(),
    @SerializedName("liked") var liked: Int = 0,
    @SerializedName("likedCnt") var likedCnt: Int = 0,
    @SerializedName("likers") var likers: List<TimeLineLikerEntity> = mutableListOf(),
    @SerializedName("timelineDate") var timelineDate: Int = 0,
    timelineDes: String = "",
    @SerializedName("timelineId") var timelineId: String = "",
    // 6 comment your profile     7 verify your photo    2 add photo to profile    1 joined
    @SerializedName("timelineType") var timelineType: String = "",
    @SerializedName("timelineTypeDescr") var timelineTypeDes: String = "",
    @SerializedName("commentsCount") var commentsCount: Int = 0,
    @SerializedName("hashtags") var hashtags: MutableList<TagEntity> = mutableListOf(),
    @SerializedName("cropInfo") var cropInfo: CropInfoEntity? = CropInfoEntity(),
    @SerializedName("videoViews") var videoViews: Int = 0,
    var videoViewers: Int = 0,
    var videoViewsCount: Int = 0,
    @SerializedName("timelinePinned") var timelinePinned: String? = null,
    @SerializedName("createdFormat") var createdFormat: String? = "",
    @SerializedName("followStatus") var followStatus: Int = 0,
    var countAbbr: String = "",
    var countCode: String = "",
    var stateAbbr: String = "",
    var attachScrollPosition: Int = 0,
    var randomHashTagEntity: TypeEntity? = TypeEntity(),
    var freeVideo: Int = 0,
    var pollEndTime: String = "",
    var pollLeftTime: Long = 0,
    var pollOptions: MutableList<MomentPollEntity> = mutableListOf()
) : BaseUserStatusEntity(), Serializable {

    // Type codes are strings and are compared as text; TYPE_VIDEO and TYPE_ONLY_VIDEO share the
    // value "18", so a check against either one matches the same posts.
    companion object {
        const val TYPE_JOINED = "1"
        const val TYPE_ADD_PROFILE_PHOTO = "2"
        const val TYPE_UPDATE_HEADLINE = "3"
        const val TYPE_UPDATE_ABOUT_ME = "4"
        const val TYPE_ADD_MOMENT = "5"
        const val TYPE_POSTED_COMMENTS_PROFILE = "6"
        const val TYPE_VERIFIED_PHOTO = "7"
        const val TYPE_LIKE_A_FIRST_IDEA = "8"
        const val TYPE_UPDATE_A_FIRST_IDEA = "9"
        const val TYPE_POST_A_NEW_QUESTION = "10"
        const val TYPE_UPDATE_VIDEO = "11"
        const val TYPE_UPDATE_ABOUT_MY_MATCH = "12"
        const val TYPE_FRIENDLY_JOKES = "15"
        const val TYPE_UPDATE_ACHIEVED_SUCCESS = "16"
        const val TYPE_KEEP_MY_BODY = "17"
        const val TYPE_VIDEO = "18"
        const val TYPE_ONLY_VIDEO = "18"
        const val TYPE_MY_FAV_QUOTE = "23"
        const val TYPE_MY_PERSONALITY = "25"
        const val TYPE_CERTIFIED_MILLIONAIRE = "27"
        const val TYPE_VOLUNTEER_TYPE = "28"
        const val TYPE_POLL = "31"
        const val TYPE_LUXURY_TYPE = "30"
        const val TYPE_QUALITY_SINGLE = "41"
        const val TYPE_MY_EXPERIENCE = "35"
        const val TYPE_UPLOAD_PET_PHOTO = "37"
        const val TYPE_VIDEO_PUBLIC = "33"
        const val TYPE_SHOWCASED_LUXURIES = "20"
        private const val serialVersionUID = 1003468030929589566L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TimeLineEntity

        // Only timelineId decides equality, so a refreshed copy with new like or comment counts
        // equals the old one, and indexOf or contains on a list finds a post by its id.
        if (timelineId != other.timelineId) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same single field as equals, keeping equal posts in the same hash bucket.
        return timelineId.hashCode()
    }


    // Declared in the body rather than in the constructor so that this getter can clean the value
    // the constructor passed in.
    @SerializedName("timelineDescr") var timelineDes: String = timelineDes
        get() {
            if (field.length > 0) {
                // replace160Space runs before deleteSugar, and the result is stored back in the
                // field, so each later read runs both steps again on text that is already cleaned;
                // an empty description skips both.
                field = field.replace160Space()
                field = StringUtils.deleteSugar(field)
            }
            return field
        }


}
