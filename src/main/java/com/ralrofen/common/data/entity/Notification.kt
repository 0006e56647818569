/*
 * Holds one notification record as a mutable data class, with defaults on every field so that it
 * can be built empty and then filled in. The `photoStatus` key in serialized data maps onto
 * `photoIsDelete`. The class also extends BaseUserStatusEntity and is Serializable. Its integer
 * `type` field sits beside the integer constants in the companion object.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * As a data class, its equals, hashCode and copy cover only these constructor properties, not any
 * state inherited from BaseUserStatusEntity.
 */
data class Notification (
    var profId: Int = 0,
    var attachId: String = "",
    var type: Int = 0,
    var description: String = "",
    var isNew: Int = 0,
    var isDeleted: Int = 0,
    var created: Long = 0,
    var avatarId: Int = 0,
    var notificationId: String = "",
    var timelineId: String = "",
    var blogId: String = "",
    var blogTitle: String = "",
    var allowViewProfile: Int = 0,
    var roomInfo: RoomInfo = RoomInfo(),
    @SerializedName("photoStatus")
    var photoIsDelete: Int = 0,
    var companionCommentId: String = "",
    var companionId: String = ""):BaseUserStatusEntity(),
    Serializable {
    /**
     * Compile-time integer constants for notification kinds. Most names end with their own value,
     * so COMMENTS_PROFILE_9 is 9, and any rename must keep the suffix and the value in step.
     */
    companion object {
        const val LIKE_YOUR_MOMENT_10 = 10
        const val COMMENTS_PROFILE_9 = 9
        const val LIKE_YOUR_FIRST_DATE_IDEA_13 = 13
        const val COMMENT_MOMENT_11 = 11
        const val OTHER_ANSWER_YOUR_QUESTION_14 = 14
        const val POST_A_NEW_BLOG_17 = 17
        const val LIKE_YOUR_BLOG_18 = 18
        const val COMMENT_BLOG_19 = 19
        const val REPLY_COMMENT_BLOG_20 = 20

        const val ANONYMOUS_CHAT_REQUEST_YOUR_PROFILE_25 = 25
        const val ANONYMOUS_CHAT_ACCEPTED_VIEW_PROFILE_REQUEST_26 = 26 //Accepted_by_other_profile_view_your_profile._Request
        const val LIKE_YOUR_JOKE_22 = 22 //Like your joke
        const val CREATE_TOPIC_ROOM_APPROVE_32 = 32

        const val COMMENT_ON_YOUR_PHOTO_27 = 27 //comment on your photo

        const val COMMENT_POLL_30 = 30
        const val LIKE_POLL_31 = 31
        const val CHAT_CHANGE_WALLPAPER_38 = 38
        const val LIKE_YOUR_FUN_EVENT_39 = 39
        const val ANSWER_QUESTION_40 = 40
        const val NEW_PHOTO_LIKE_COUNT_36 = 36
        const val REQUEST_EVENT_COMING_37 = 37
        const val MOMENT_FOLLOWER_POST_A_NEW_MOMENT = 41
        const val UPLOAD_PET_ALBUM_33 = 33
        const val COMMENT_ON_YOUR_PET_PHOTO_34 = 34
        const val LIKE_YOUR_PET_PHOTO_35 = 35
        const val FUN_EVENTS_COMMENTS_45 = 45
        const val FUN_EVENTS_COMMENTS_REPLY_46 = 46
        /**
         * This constant and the moment-follower constant carry no numeric suffix and are listed
         * out of numeric order.
         */
        const val REQUEST_FOR_VERIFY = 24
        const val FUN_REMATCH_47 = 47
        const val FUN_EVENT_JOIN_51 = 51
        const val FUN_EVENT_DISCUSS_COMMENT_52 = 52
        const val FUN_EVENT_DISCUSS_REPLY_53 = 53
    }
}
