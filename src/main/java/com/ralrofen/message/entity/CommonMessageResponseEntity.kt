/*
 * Holds one chat message or event as mapped from JSON by Gson, with room, group, user and call
 * details kept alongside the message fields. Many properties accept more than one JSON key through
 * alternate names. The x_info property holds a nested JSON string, and each accessor at the end
 * parses that same string into a different typed view. Each accessor falls back to a freshly built
 * default when the string is empty or parsing yields null. The class is Serializable, so every
 * nested type it holds must be Serializable too.
 */
package com.ralrofen.message.entity

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.ChatRoomInviteWinkEntity
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * Gson starts from those defaults. A key missing from the JSON therefore leaves, for example,
 * typeId at 1 and callStatus at -1. Where alternate names are given, either key is read, but the
 * first name is the one written back out.
 */
data class CommonMessageResponseEntity(

    var type: String = "",
    @SerializedName("type_id")
    var typeId: Int = 1,
    @SerializedName("reaction_type")
    var reactionType: Int = 0,
    var reactionInfo: MutableList<ReactionInfo> = mutableListOf(),
    var replyInfo: ReplyInfo = ReplyInfo(),

    //0 未读 1 已读 2 发送失败
    @SerializedName("status")
    var status: Int = 0,

    //语音消息时长
    var duration: String = "",
    var url: String = "",
    var localPhotoPath: String = "",

    var privatePhotoCount: Int = 0,
    //VIP或subVIP房间看远程视频
    var realChat: Int = 0,
    var canAccessMyPrivate: Int = 0,
    var privateAlbumStatus: Int = 0,
    var detectId: String = "",
    var detectedStatus: Int = 0,

    @SerializedName("from_uid")
    var fromUid: String = "0",
    @SerializedName("from_name")
    var fromName: String = "",
    //群消息则to_uid = group_id
    @SerializedName(value = "to_uid", alternate = ["to"])
    var toUid: String = "0",

    var content: String = "",
    var title: String = "",

    var time: Long = 0,

    @SerializedName(value = "message_id", alternate = ["msg_id"])
    var messageId: String = "",
    @SerializedName("room_id")
    var roomId: String = "",
    @SerializedName("anonymous_name")
    var anonymousName: String? = null,

    // message_id为0 不显示撤回
    @SerializedName("show_recall")
    var showRecall: Int = -1,
    @SerializedName(value = "local_id", alternate = ["localId"])
    var localId: String = "",
    @SerializedName("client_id")
    var imClientId: String = "0",
    /**
     * [MessageStatus.NOT_READ_STATUS]
     */
    var messageStatus: Int = 0,
    var showChatThemeTime: Int = 0,
    var photoType: Int = -1,
    var progress: Int = 0,
    var width: Int = 0,
    var height: Int = 0,

    @SerializedName(value = "code", alternate = ["error_code"])
    var code: Int = -1,
    var message: String = "",
    /**请求停止发送的时间*/
    @SerializedName(value = "last_check_time")
    var lastMessageCreateTime: Long = 0,
    /**
     * 保存语音消息和在线状态的自定义字段
     */
    @SerializedName(value = "x_info", alternate = ["xInfo"])
    var x_info: String = "{\"status\":-1}",

    //群消息
    @SerializedName(value = "group_id", alternate = ["groupId"])
    var groupId: String = "",
    @SerializedName(value = "group_type", alternate = ["groupType"])
    var groupType: String = "common",
    /**[MessageType.CHAT_ROOM_DELETE]*/
    @SerializedName("chatroom_status")
    var chatroomStatus: Int = 0,
    @SerializedName("user_id")
    var imChatRoomUserId: String = "0",
    @SerializedName("avatar")
    var avatar: String = "",
    @SerializedName("uids")
    var groupUserIds: List<String> = mutableListOf(),

    var check_uid: String = "",
    var is_online: Int = -1,

    //在线
    var category: String = "",
    // Named as written: the API's underscore naming would give it user_id, which imChatRoomUserId holds.
    @SerializedName("userId")
    var userId: String = "",
    var username: String = "",
    var verified: Int = 0,
    @SerializedName("i_can_see_photo")
    var iCanSeePhoto: Map<String, Int> = mapOf(),

    var age: Int = 18,
    var gender: Int = 0,
    @SerializedName(value = "attach_id", alternate = ["attachId"])
    var attachId: String? = null,
    @SerializedName("companyInfo")
    var companyInfo: CompanionInfo? = null,
    @SerializedName("chatted")
    var chatted: Boolean? = null,
    @SerializedName("isOwner")
    var isOwner: Boolean = false,
    @SerializedName(value = "containKeyWords", alternate = ["containKeywords"])
    var containKeyWords: Int = 0,
    var canWink: Int = 0,
    var is_open_profile: Int = 1,
    var country_group: Int = 0,
    @SerializedName("hidden")
    var hidden: Int = 0,
    @SerializedName(value = "hidden_gender", alternate = ["hiddenGender"])
    var hiddenGender: Int = 0,

    @SerializedName("call_status")
    var callStatus: Int = -1

) : Serializable {

    // Parses x_info again on every call with no caching, so the returned object is detached.
    // Changing it does not alter x_info; write the JSON back to keep a change.
    fun xInfoLocalStatus(): VideoStatus {
        // isEmpty is true for null as well as for zero length. Gson can put null into this
        // non-null property when the JSON holds an explicit null.
        return if (TextUtils.isEmpty(x_info))
            // A fresh entity does not reach this branch, because the default x_info is the
            // non-empty object with status -1, which goes on to be parsed.
            VideoStatus(-1)
        else
            JsonUtil.fromJson(x_info, VideoStatus::class.java) ?: VideoStatus(-1)
    }

    // Reads the same x_info string as the other accessors. Keys that this target class does not
    // declare are ignored, and fields that are absent keep the class's own defaults.
    fun xInfoAgoraSignalAction(): AgoraCallVideoSignalStatus {
        // The guard is the same as in xInfoLocalStatus. An empty string never reaches JsonUtil.
        return if (TextUtils.isEmpty(x_info))
            AgoraCallVideoSignalStatus()
        else
            JsonUtil.fromJson(x_info, AgoraCallVideoSignalStatus::class.java)
                ?: AgoraCallVideoSignalStatus()
    }

    // Gives the chat-room invite view of x_info. The result is rebuilt from the string on each
    // call.
    fun xInfoChatRoomInviteInfo(): ChatRoomInviteInfo {
        return if (TextUtils.isEmpty(x_info))
            // A default instance is returned when there is nothing to parse, so callers never
            // receive null.
            ChatRoomInviteInfo()
        else
            JsonUtil.fromJson(x_info, ChatRoomInviteInfo::class.java) ?: ChatRoomInviteInfo()
    }

    // Gives the voice-play status view of x_info. It is parsed on demand like the other accessors.
    fun xInfoMessageVoicePlay(): MessageVoicePlayStatusReplyInfo {
        return if (TextUtils.isEmpty(x_info))
            // The empty fallback is a new instance on each call. Two calls never return the same
            // object.
            MessageVoicePlayStatusReplyInfo()
        else
            JsonUtil.fromJson(x_info, MessageVoicePlayStatusReplyInfo::class.java)
                ?: MessageVoicePlayStatusReplyInfo()
    }

    // Gives the bolt info view of x_info, rebuilt from the string on each call.
    fun xInfoLocalBoltInfo(): BoltInfoEntity {
        return if (TextUtils.isEmpty(x_info))
            // Empty input gives a BoltInfoEntity built with its no-argument constructor.
            BoltInfoEntity()
        else
            JsonUtil.fromJson(x_info, BoltInfoEntity::class.java)
                ?: BoltInfoEntity()
    }

    // Gives the team channel jump view of x_info, rebuilt on each call.
    fun xInfoTeamChannelJumpInfo(): TeamChannelJumpEntity {
        return if (TextUtils.isEmpty(x_info))
            // Empty input gives a default TeamChannelJumpEntity rather than null.
            TeamChannelJumpEntity()
        else
            JsonUtil.fromJson(x_info, TeamChannelJumpEntity::class.java)
                ?: TeamChannelJumpEntity()
    }

    // Gives the chat-room wink invite view of x_info, rebuilt on each call.
    fun xInfoChatRoomInviteWink(): ChatRoomInviteWinkEntity {
        return if (TextUtils.isEmpty(x_info))
            // Empty input gives a default ChatRoomInviteWinkEntity.
            ChatRoomInviteWinkEntity()
        else
            JsonUtil.fromJson(x_info, ChatRoomInviteWinkEntity::class.java)
                ?: ChatRoomInviteWinkEntity()
    }

    // Gives the companion invite view of x_info, rebuilt on each call like the others.
    fun xInfoCompanionInvite(): CompanionInviteEntity {
        return if (TextUtils.isEmpty(x_info))
            // Empty input gives a default CompanionInviteEntity, so the result is never null.
            CompanionInviteEntity()
        else
            JsonUtil.fromJson(x_info, CompanionInviteEntity::class.java)
                ?: CompanionInviteEntity()
    }
}
