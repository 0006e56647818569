/*
 * Describes one chat list row with its last message details, send statuses, draft, reply info and
 * display flags, and extends ListUserEntity as a Serializable. The x_info field holds a JSON
 * string. Each xInfo reader parses that string again on every call into its own JsonUtil target
 * type. Each reader falls back to a default instance when the string is empty or parsing yields
 * null. The reactionType getter reports a stored 1 as 4.
 */
package com.ralrofen.message.entity

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.ChatRoomInviteWinkEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.common.data.entity.TentorCardXInfo
import com.ralrofen.common.data.entity.TentorGifXInfo
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.Serializable

class ChatUsersListEntity(
    var lastMessage: String = "",
    var lastHistoryId: String = "",
    var lastMessageSenderId: String = "",
    var messageType: String = "",
    @SerializedName("sentMessageStatus")
    var sentMessageStatus: Int = -1,
    @SerializedName("sentMessageToUserStatus")
    var sentMessageToUserStatus: Int = -1,
    @SerializedName(value = "x_info", alternate = arrayOf("xInfo"))
    var x_info: String = "{\"status\":-1}",
    @SerializedName("isStaff")
    var isStaff: Int = 0,
    var lastMessageCreated: Long = 0L,
    reactionType: Int = 0,
    @SerializedName("draft")
    var draft: String = "",
    var draftCreated: Long = 0L,
    @SerializedName("isTeamChannelOpen")
    var isTeamChannelOpen: String = "",
    @SerializedName("replyInfo")
    var replyInfo: ReplyInfo = ReplyInfo(),
    var needHideDivider: Boolean = false,
    var invitedRoom: Int = 0,//1 = invited
    @SerializedName("joinedEvent")
    var joinedEvent: Boolean = false,
) : ListUserEntity(), Serializable {

    // A stored type of 1 is reported as 4
    @SerializedName("reaction_type")
    var reactionType: Int = reactionType
        get() = if (field == 1) {
            // Only reads are remapped: assigning 1 stores 1, but reading gives 4, and any other
            // value, including 0, passes through unchanged.
            4
        } else {
            field
        }

    /**
     * An empty x_info gives VideoStatus(-1), while a null parse result gives a no-argument
     * VideoStatus, so the two fallbacks can differ.
     */
    fun xInfoLocalStatus(): VideoStatus {
        return if (TextUtils.isEmpty(x_info)) {
            VideoStatus(-1)
        } else {
            JsonUtil.fromJson(x_info, VideoStatus::class.java) ?: VideoStatus()
        }
    }

    /**
     * Reads the same x_info string, this time as team channel jump data.
     */
    fun xInfoTeamChannelJumpInfo(): TeamChannelJumpEntity {
        return if (TextUtils.isEmpty(x_info)) {
            TeamChannelJumpEntity()
        } else {
            JsonUtil.fromJson(x_info, TeamChannelJumpEntity::class.java) ?: TeamChannelJumpEntity()
        }
    }

    fun xInfoChatRoomInviteWink(): ChatRoomInviteWinkEntity {
        return if (TextUtils.isEmpty(x_info)) {
            ChatRoomInviteWinkEntity()
        } else {
            JsonUtil.fromJson(x_info, ChatRoomInviteWinkEntity::class.java) ?: ChatRoomInviteWinkEntity()
        }
    }

    fun xInfoTentorGif(): TentorGifXInfo {
        return if (TextUtils.isEmpty(x_info)) {
            TentorGifXInfo()
        } else {
            JsonUtil.fromJson(x_info, TentorGifXInfo::class.java) ?: TentorGifXInfo()
        }
    }

    /**
     * Follows the same empty-or-null fallback as the other x_info readers.
     */
    fun xTentorCardInfo(): TentorCardXInfo {
        return if (TextUtils.isEmpty(x_info)) {
            TentorCardXInfo()
        } else {
            JsonUtil.fromJson(x_info, TentorCardXInfo::class.java) ?: TentorCardXInfo()
        }
    }

    fun xInfoInviteTopicInfo(): ChatRoomInviteInfo {
        return if (TextUtils.isEmpty(x_info)) {
            ChatRoomInviteInfo()
        } else {
            JsonUtil.fromJson(x_info, ChatRoomInviteInfo::class.java) ?: ChatRoomInviteInfo()
        }
    }

    /**
     * True only when invitedRoom is exactly 1; 0 and every other value count as not invited.
     */
    fun hasInvited() = invitedRoom == 1
}
