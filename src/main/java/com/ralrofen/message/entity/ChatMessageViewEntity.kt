/*
 * Holds one chat message as the UI shows it. Gson fills it, and alternate keys accept both
 * snake_case and camelCase names, while webSocketData can carry the raw socket payload. The x_info
 * string holds extension JSON. Each xInfo reader parses that JSON fresh into its own entity type
 * and falls back to a default instance. The two sender checks compare a message's author with the
 * user held by UserManager: one is for history items and one for socket items.
 */
package com.ralrofen.message.entity

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.ChatRoomInviteWinkEntity
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.msgenum.MessageRoomType
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-arg constructor for the
 * JVM. x_info defaults to a small JSON object rather than empty, so the readers below parse it
 * instead of taking the empty-string fallback.
 */
data class ChatMessageViewEntity(
    var webSocketData: CommonMessageResponseEntity? = null,

    //< === 页面需要显示的 READY START  ========
    // =========================
    var showTime: Int = 0,
    var showChatThemeTime: Int = 0,
    var showPrivatePhotoAccessRequest: Boolean = false,
    var enableAccessRequest: Boolean = true,
    var showCheckProfileLink: Boolean = false,
    var conversation_primary_key : Int = 0,
    var privatePhotoCount : Int = 0,
    /**
     * 当前聊天是否是真实聊天
     */
    var realChat : Int = 0,
    var canAccessMyPrivate : Int = 0,
    var privateAlbumStatus : Int = 0,
    var userIsUnavailable : Boolean = false,
    /**
     * 私密图消息类型
     */
    var photoType : Int = -1,

    @SerializedName("reaction_type")
    var reactionType: Int = 0,
    @SerializedName("status")
    var status: Int = 0, // 消息状态(websocket)

    /** detected老接口 */
    var detectedStatus: Int = 0,
    /** 是否选中 */
    var hasSelected: Boolean = false,

    @SerializedName(value = "containKeyWords", alternate = ["containKeywords"])
    var containKeywords: Int = 0,

    var created: Long = 0,

    var duration: String = "",

    var historyId: String = "",//消息id

    @SerializedName(value = "localId",alternate = ["local_id"])
    var localId: String = "0",

    @SerializedName(value = "message",alternate = ["content"])
    var message: String ="", // content

    // < ========== 消息类型 ==========

    var messageType: Int = -1,

    //======» 有关会话窗
    // 个人会话id
    var roomId : String = "",
    // 匿名聊天的名字
    @SerializedName("anonymousName")
    var historyAnonymousName: String? = "",
    /** 会话id */
    @SerializedName(value = "group_id", alternate = ["groupId"])
    var groupId: String = "",

    // 会话类型
    @SerializedName("group_type")
    var historyGroupType: String = MessageRoomType.COMMON.value,

    var sender : Sender = Sender(),

    var url: String = "", // 图片链接

    var width: Int = 0, // 图片
    var height: Int = 0, // 图片

    //<h2> ========= 消息UI用到的字段 =========</h2>
    var messageStatus: Int = 0, // 消息状态

    // 反应消息
    var reactionInfo: MutableList<ReactionInfo> = mutableListOf(),

    //<== 回复消息相关属性 REPLY START ==>
    // 常见会话聊天replyInfo
    var replyInfo: ReplyInfo = ReplyInfo(),
    // <== 回复消息用到的属性 END ==>
    /** 扩展信息(JSON) */
    @SerializedName(value = "x_info", alternate = ["xInfo"])
    var x_info: String = "{\"status\":-1}",

    @SerializedName("companyInfo")
    var companyInfo: CompanionInfo? = null,

    /** 是否可以自动Wink */
    var canWink  : Int = 0,

    /** 匿名用户是否请求个人信息 */
    @SerializedName("requested")
    var anonymousRequestedProfile : Int = 0,

    /**
     * 撤回消息的时间
     */
    var recallOpTime : Long = 0
) : Serializable {

    // TextUtils.isEmpty is true only for null or zero length. An x_info of " " is not empty, so it
    // still goes to the parser.
    fun xInfoLocalStatus() = if (TextUtils.isEmpty(x_info)) {
        VideoStatus(-1)
    } else {
        // x_info is parsed again on every call. Changing the returned object does not update
        // x_info.
        val videoStatus = JsonUtil.fromJson(x_info, VideoStatus::class.java)
        // If the parser returns null, callers still get a non-null VideoStatus(-1).
        videoStatus ?: VideoStatus(-1)
    }

    /**
     * 聊天室邀请消息
     */
    fun xInfoChatRoomInviteInfo() = if (TextUtils.isEmpty(x_info)){
        ChatRoomInviteInfo()
    } else {
        // This reads the same x_info string as the other readers, only into a different class. The
        // message itself decides which reader is meaningful.
        val chatRoomInviteInfo = JsonUtil.fromJson(x_info,ChatRoomInviteInfo::class.java)
        chatRoomInviteInfo ?: ChatRoomInviteInfo()
    }

    /**
     * 获取语音信息
     */
    fun xInfoMessageVoicePlay() = if (TextUtils.isEmpty(x_info)){
        MessageVoicePlayStatusReplyInfo()
    } else {
        val messageVoicePlayStatusReplyInfo = JsonUtil.fromJson(x_info,MessageVoicePlayStatusReplyInfo::class.java)
        // Like the readers above, this never returns null; an empty or unparsed x_info yields a
        // default-constructed instance.
        messageVoicePlayStatusReplyInfo ?: MessageVoicePlayStatusReplyInfo()
    }

    /**
     * 获取bolt信息
     */
    fun xInfoLocalBoltInfo() = if (TextUtils.isEmpty(x_info)){
        BoltInfoEntity()
    } else {
        val boltInfo = JsonUtil.fromJson(x_info,BoltInfoEntity::class.java)
        boltInfo ?: BoltInfoEntity()
    }

    /**
     * 小队频道跳转
     */
    fun xInfoTeamChannelJumpInfo() = if (TextUtils.isEmpty(x_info)){
        TeamChannelJumpEntity()
    } else {
        val teamChannelJumpInfo = JsonUtil.fromJson(x_info,TeamChannelJumpEntity::class.java)
        teamChannelJumpInfo ?: TeamChannelJumpEntity()
    }

    /**
     * 聊天室邀请眨眼
     */
    fun xInfoChatRoomInviteWink() = if (TextUtils.isEmpty(x_info)){
        ChatRoomInviteWinkEntity()
    } else {
        val inviteWinkEntity = JsonUtil.fromJson(x_info,ChatRoomInviteWinkEntity::class.java)
        inviteWinkEntity ?: ChatRoomInviteWinkEntity()
    }

    /**
     * 获取同伴邀请信息
     */
    fun xInfoCompanionInvite() = if (TextUtils.isEmpty(x_info)){
        CompanionInviteEntity()
    } else {
        val companionInviteInfo = JsonUtil.fromJson(x_info,CompanionInviteEntity::class.java)
        companionInviteInfo ?: CompanionInviteEntity()
    }

    // History items identify their author through sender.profile. With no logged-in user, the
    // right side is null.
    fun isHistoryItemSender() = sender.profile.userId == UserManager.getInstance().user?.userId

    // Socket items identify their author through fromUid. If both webSocketData and the logged-in
    // user are null, null == null makes this true.
    fun isWebSocketItemSender() = webSocketData?.fromUid == UserManager.getInstance().user?.userId

    companion object {
        /**
         * A fixed serialVersionUID keeps Java serialization of this Serializable class compatible
         * when its fields change.
         */
        private const val serialVersionUID: Long = 2003468030927589562
    }

}
