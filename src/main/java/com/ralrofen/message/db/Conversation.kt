/*
 * Holds one chat message together with a snapshot of its sender's profile, so that a single object
 * carries the sender's identity, the message body and its delivery state, and the attached reply,
 * reaction, location, video, invite, voice-play and channel-jump payloads. The file has no
 * behaviour of its own. Other code creates, reads and mutates instances through the generated
 * accessors, and through the copy, equals, hashCode and toString methods that come with a Kotlin
 * data class.
 */
package com.ralrofen.message.db

import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.ChatRoomInviteWinkEntity
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.message.entity.MessageVoicePlayStatusReplyInfo
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReplyInfo

/**
 * Every constructor parameter has a default, so Kotlin also gives the JVM a no-argument
 * constructor and callers may pass only the fields they know. Default expressions are evaluated on
 * each construction, so each instance gets its own reaction list and nested entities rather than
 * sharing one. Nullable strings start as an empty string, not null, and several flags such as
 * hiddenGender, likedMe, disability, messageType, showRecall and photoType start at -1 rather than
 * 0. Equality and hashCode cover every property, including mutable ones. Changing any var, or
 * adding to reactionInfo, after an instance is stored in a hash-based set or map changes its hash,
 * and the instance can no longer be found there.
 */
data class Conversation(var conversation_primary_key: Int = 0,
                        var anonymousName: String? = "",
                        var senderUserId: String? = "",
                        var senderUsername: String? = "",
                        var membership: Int = 0,
                        var gender: Int = 0,
                        var avatarUrl: String? = "",
                        var thumbUrl: String? = "",
                        var online: Int = 0,
                        var hiddenGender: Int = -1,
                        var likedMe: Int = -1,
                        var disability: Long = -1,
                        var age: Int = 0,
                        var hidden: String = "",
                        var blockedMe: String = "",
                        var isAIAccount: String = "",
                        var created: Long = 0,
                        var duration: String? = "",
                        var historyId: String? = "",
                        var messageId: String = "",
                        var message: String? = "",
                        var content: String? = "",
                        var type: String? = "",
                        var typeId: Int = 1,
                        var messageType: Int = -1,
                        var roomId: String = "",
                        var groupId: String = "",
                        var groupType: String = "",
                        var url: String? = "",
                        var enableAccessRequest: Boolean = true,
                        var localPhotoPath: String? = "",
                        var privatePhotoCount: Int = 0,
                        var canAccessMyPrivate: Int = 0,
                        var privateAlbumStatus: Int = 0,
                        var realChat: Int = 0,
                        var localId: String = "",
                        var fromUid: String? = "",
                        var fromName: String? = "",
                        var toUid: String? = "",
                        var time: Long = 0,
                        var showRecall: Int = -1,
                        var imClientId: String? = "",
                        var messageStatus: Int = 0,
                        var progress: Int = 0,
                        var width: Int = 0,
                        var height: Int = 0,
                        var photoType: Int = -1,
                        var showTime: Int = 0,
                        var showChatThemeTime: Int = 0,
                        var reactionType: Int = 0,
                        var status: Int = 0,
                        var attachId: String = "",
                        var detectedStatus: Int = 0,
                        var canWink: Int = 0,
                        var containKeywords: Int = 0,
                        var anonymousRequestedProfile: Int = 0,
                        var reactionInfo: MutableList<ReactionInfo> = mutableListOf(),
                        var replyInfo: ReplyInfo = ReplyInfo(),
                        var location: Location = Location(),
                        var videoStatus: VideoStatus = VideoStatus(),
                        var chatRoomInvite: ChatRoomInviteInfo = ChatRoomInviteInfo(),
                        var companionInviteEntity: CompanionInviteEntity = CompanionInviteEntity(),
                        var boltInfo: BoltInfoEntity = BoltInfoEntity(),
                        var messageVoicePlay: MessageVoicePlayStatusReplyInfo = MessageVoicePlayStatusReplyInfo(),
                        var teamChannelJumpList: TeamChannelJumpEntity = TeamChannelJumpEntity(),
                        var chatRoomInviteWinkEntity: ChatRoomInviteWinkEntity = ChatRoomInviteWinkEntity(),
                        var companyInfo: String? = "",
                        // Extra data kept as a JSON object string
                        var xInfoString: String = "{}")
