/*
 * Converts chat data in both directions between stored rows (MessageUsers for the conversation
 * list, Conversation for single messages) and the view entities the chat screens use. The list
 * methods loop over their input, and the reverse directions delegate to per-item overloads, so
 * each field mapping lives in one place. Going to MessageUsers, draft text, draft time and the
 * team-channel switch are merged with values cached in SharedPreferenceUtil, and the current user
 * from UserManager supplies one cache key. Message rows take one of two shapes: history (historyId
 * set, webSocketData null) or live/local (webSocketData filled), and both directions keep that
 * split. balanceInsertMessageUserList merges server rows into stored ones by userId.
 */
package com.ralrofen.message.db

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.entity.CompanionInfo
import com.ralrofen.message.entity.Profile
import com.ralrofen.message.entity.Sender
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * Holds no state of its own; the converters build new objects, but chatUserToMessageUser and the
 * websocket branch of chatMessageConvertToMessageRepository also write back into the entity they
 * are given.
 */
object MessageUtil {

    /**
     * Maps stored conversation-list rows to list entities one for one, in the same order,
     * filtering nothing. Location and crop values are copied field by field into the entity's own
     * nested objects rather than shared.
     */
    fun messageUserToChatUser(it: List<MessageUsers>): List<ChatUsersListEntity> {
        val list: MutableList<ChatUsersListEntity> = ArrayList()
        for (item in it) {
            val entity = ChatUsersListEntity()
            entity.canWink = item.canWink
            entity.displayCertifiedIncomeIcon = item.displayCertifiedIncomeIcon
            entity.userId = item.userId
            entity.age = item.age
            entity.avatar = item.avatar.toString()
            entity.disability = item.disability
            entity.blockedMe = item.blockedMe
            entity.draft = item.draft
            entity.topTime = item.topTime
            entity.created = item.created
            entity.draftCreated = item.draftCreated
            // lastMessageCreated takes the later of the message time and the draft time, so a
            // newer draft wins: created 100 and draftCreated 250 give 250.
            entity.lastMessageCreated = item.created.coerceAtLeast(item.draftCreated)

            entity.distance = item.distance
            entity.ethnicity = item.ethnicity
            entity.gender = item.gender
            entity.headline = item.headline.toString()
            entity.height = item.height
            entity.lastMessage = item.lastMessage.toString()

            entity.isStaff = item.isStaff
            entity.x_info = item.xInfo

            entity.lastMessageSenderId = item.lastMessageSenderId.toString()
            entity.lastHistoryId = item.lastHistoryId.toString()
            entity.liked = item.liked
            entity.likedMe = item.likedMe
            entity.hidden = item.hidden
            entity.hiddenGender = item.hiddenGender
            entity.location.state = item.location.state
            entity.location.stateId = item.location.stateId
            entity.location.country = item.location.country
            entity.location.countryId = item.location.countryId
            entity.location.city = item.location.city
            entity.location.cityId = item.location.cityId
            entity.cropInfo!!.top = item.cropInfo.top
            entity.cropInfo!!.left = item.cropInfo.left
            entity.cropInfo!!.imageWidth = item.cropInfo.imageWidth
            entity.cropInfo!!.imageHeight = item.cropInfo.imageHeight
            entity.marital = item.marital
            entity.member = item.member
            entity.messageType = item.messageType.toString()
            entity.status = item.status
            entity.newMessageCnt = item.newMessageCnt
            entity.canAccessMyPrivate = item.canAccessMyPrivate
            entity.realChat = item.realChat
            entity.reactionType = item.reactionType
            entity.replyInfo = item.replyInfo
            entity.matchedExpired = item.matchedExpired
            entity.matchedExpiredTime = item.matchedExpiredTime
            entity.sentMessageStatus = item.sentMessageStatus
            entity.sentMessageToUserStatus = item.sentMessageToUserStatus
            entity.online = item.online
            entity.hiddenOnline = item.hiddenOnline
            entity.photoCnt = item.photoCnt
            entity.roomId = item.roomId.toString()
            entity.username = item.username.toString()
            entity.verified = item.verified
            entity.verifiedIncome = item.verifiedIncome
            entity.visitedMeCnt = item.visitedMeCnt
            // A missing last-active time falls back to the current time in seconds
            // (currentTimeMillis / 1000), so the field always gets a seconds value; a stored value
            // is read with toLong().
            entity.lastActiveTime =
                item.lastActiveTime?.toLong() ?: (System.currentTimeMillis() / 1000)
            entity.isTeamChannelOpen = item.teamChannelIsOpen
            entity.backgroundAttachId = item.backgroundAttachId
            entity.backgroundUrl = item.backgroundUrl
            entity.verifiedIncomeType = item.verifiedIncomeType
            list.add(entity)
        }
        return list
    }

    /**
     * Converts each entity through the single-item overload below, so the preference reads and the
     * write-back into draftCreated happen once per entity.
     */
    fun chatUserToMessageUser(it: List<ChatUsersListEntity>): List<MessageUsers> {
        val list: MutableList<MessageUsers> = ArrayList()
        for (entity in it) {
            list.add(chatUserToMessageUser(entity))
        }
        return list
    }
    /**
     * Builds the row to persist for one chat-list entity. Besides copying fields it merges in
     * locally cached data: the saved draft time and draft text for the partner's user id, and the
     * team-channel switch cached for the signed-in user.
     */
    fun chatUserToMessageUser(value: ChatUsersListEntity): MessageUsers {
        val item = MessageUsers()
        item.canWink = value.canWink
        item.userId = value.userId
        item.age = value.age
        item.avatar = value.avatar
        item.disability = value.disability
        item.blockedMe = value.blockedMe
        item.distance = value.distance
        item.ethnicity = value.ethnicity
        item.gender = value.gender
        item.headline = value.headline
        item.height = value.height
        item.lastMessage = value.lastMessage
        item.xInfo = value.x_info
        item.isStaff = value.isStaff
        item.lastMessageSenderId = value.lastMessageSenderId
        item.lastHistoryId = value.lastHistoryId
        item.liked = value.liked
        item.likedMe = value.likedMe
        item.hidden = value.hidden
        item.hiddenGender = value.hiddenGender
        item.location.city = value.location.city
        item.location.cityId = value.location.cityId
        item.location.country = value.location.country
        item.location.countryId = value.location.countryId
        item.location.state = value.location.state
        item.location.stateId = value.location.stateId
        // A missing crop object becomes four empty strings instead of leaving the stored row's
        // crop fields unset.
        item.cropInfo.top = value.cropInfo?.top ?: ""
        item.cropInfo.left =
            value.cropInfo?.left ?: ""
        item.cropInfo.imageWidth =
            value.cropInfo?.imageWidth ?: ""
        item.cropInfo.imageHeight =
            value.cropInfo?.imageHeight ?: ""
        item.marital = value.marital
        item.member = value.member
        item.messageType = value.messageType
        item.status = value.status
        item.newMessageCnt = value.newMessageCnt
        item.canAccessMyPrivate = value.canAccessMyPrivate
        item.realChat = value.realChat
        item.matchedExpired = value.matchedExpired
        item.matchedExpiredTime = value.matchedExpiredTime
        item.sentMessageStatus = value.sentMessageStatus
        item.sentMessageToUserStatus = value.sentMessageToUserStatus
        item.sentMessageToUserStatus = value.sentMessageToUserStatus
        item.online = value.online
        item.hiddenOnline = value.hiddenOnline
        item.photoCnt = value.photoCnt
        item.roomId = value.roomId
        item.username = value.username
        item.verified = value.verified
        item.verifiedIncome = value.verifiedIncome
        item.visitedMeCnt = value.visitedMeCnt
        item.replyInfo = value.replyInfo
        // lastActiveTime is stored as text, the reverse of the toLong() used when reading it back.
        item.lastActiveTime = value.lastActiveTime.toString()
        item.verifiedIncomeType = value.verifiedIncomeType
        item.displayCertifiedIncomeIcon = value.displayCertifiedIncomeIcon
        item.topTime = value.topTime
        item.created = value.created
        // The draft time saved under the per-user key defaults to 0 when none exists, so the max
        // below then keeps the entity's own time.
        item.draftCreated = SharedPreferenceUtil.get("key_user_msg_draft_create" + value.userId, 0L)
        // Writes the later time back into the caller's entity too, so entity and row agree: entity
        // 50 and saved 80 give 80 on both, and lastMessageCreated becomes max(created, 80).
        value.draftCreated = value.draftCreated.coerceAtLeast(item.draftCreated)
        item.draftCreated = value.draftCreated
        item.lastMessageCreated = value.created.coerceAtLeast(value.draftCreated)
        val draft = SharedPreferenceUtil.get("key_user_msg_draft" + value.userId, "")
        // A saved draft is used only when the entity has none; a non-empty entity draft always
        // wins, and when both are empty the row keeps the empty draft.
        if (value.draft.isEmpty() && draft.isNotEmpty()) {
            item.draft = draft
        } else {
            item.draft = value.draft
        }
        // 为空时使用缓存的团队频道开关状态
        val user = UserManager.getInstance().user
        // The key is built from the signed-in user's id, not the chat partner's, so every chat
        // falls back to the same value; with no signed-in user the key ends in "null", and with
        // nothing cached the fallback is "1".
        val cache =
            SharedPreferenceUtil.get("KEY_OPEN_TEAM_CHANNEL_CACHE" + user?.userId, "1")
        item.teamChannelIsOpen = value.isTeamChannelOpen
        if (value.isTeamChannelOpen.isEmpty()) {
            item.teamChannelIsOpen = cache
        }
        item.backgroundUrl = value.backgroundUrl
        item.backgroundAttachId = value.backgroundAttachId
        return item
    }

    /**
     * Turns stored message rows into view entities, keeping input order except for skipped album
     * requests. A row with a usable historyId becomes a history entity with its fields set
     * directly; any other row is wrapped in a CommonMessageResponseEntity set as webSocketData,
     * the shape chatMessageConvertToMessageRepository expects back.
     */
    fun messageRepositoryConvertToChatMessage(it: List<Conversation>): List<ChatMessageViewEntity> {
        val list: MutableList<ChatMessageViewEntity> = ArrayList()
        // Set once the first album request from another user has been kept; it lives across the
        // whole loop, so which request survives depends on input order.
        var hasTopMessage = false
        for (db in it) {
            val message = ChatMessageViewEntity()
            message.conversation_primary_key = db.conversation_primary_key
            message.anonymousRequestedProfile = db.anonymousRequestedProfile
            // 私照申请：他人发来的申请只保留第一条
            if (db.typeId == MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value && db.senderUserId != UserManager.getInstance().user?.userId){
                // Requests sent by the current user are never skipped. With no signed-in user the
                // comparison is against null, so every request with a sender id counts as from
                // someone else.
                if (hasTopMessage){
                    continue
                }
                hasTopMessage = true
            }
            // "-1", null and empty all mean the row has no server history id, and such a row goes
            // to the webSocketData branch below.
            if (db.historyId != "-1" && !db.historyId.isNullOrEmpty()) {
                // A null webSocketData marks the entity as history-shaped;
                // chatMessageConvertToMessageRepository branches on exactly this.
                message.webSocketData = null

                message.canWink = db.canWink

                message.created = if (db.created == 0L) db.time else db.created
                message.duration = db.duration.toString()
                message.historyId =
                    if (db.historyId != "-1" && !db.historyId.isNullOrEmpty()) db.historyId.toString() else db.messageId
                // The text comes from message unless it is "-1" or empty, in which case content is
                // used; a messageType of -1 likewise falls back to typeId.
                message.message =
                    if (db.message != "-1" && !db.message.isNullOrEmpty()) db.message.toString() else db.content.toString()
                message.messageType =
                    if (db.messageType == -1) db.typeId else db.messageType
                message.localId = db.localId
                message.url = db.url.toString()
                message.width = db.width
                message.height = db.height
                // 从 url 的 "?w=...&h=..." 中解析宽高
                if (db.url != null && db.url!!.contains("?w=")) {
                    // Worked case: "a.jpg?w=640&h=480" splits into "a.jpg" and "640&h=480", then
                    // into "640" and "480". Anything after the height, as in "?w=640&h=480&v=2",
                    // makes toIntOrNull fail and gives 0.
                    val ps = db.url!!.split("?w=")
                    if (ps.size > 1) {
                        val hw = ps[1].split("&h=")
                        if (hw.size > 1) {
                            message.width = hw[0].toIntOrNull() ?: 0
                            message.height = hw[1].toIntOrNull() ?: 0
                        }
                    }
                }
                // A size that failed to parse reverts both width and height to the stored columns,
                // so the pair is never half parsed and half stored.
                if (message.width == 0 || message.height == 0) {
                    message.width = db.width
                    message.height = db.height
                }

                message.created = db.created
                message.roomId = db.roomId
                message.historyAnonymousName = db.anonymousName
                message.groupId = db.groupId
                message.historyGroupType = db.groupType

                message.privatePhotoCount = db.privatePhotoCount
                message.enableAccessRequest = db.enableAccessRequest
                message.realChat = db.realChat
                message.reactionType = db.reactionType
                message.reactionInfo = db.reactionInfo
                message.replyInfo = db.replyInfo
                message.canAccessMyPrivate = db.canAccessMyPrivate
                message.privateAlbumStatus = db.privateAlbumStatus

                message.photoType = db.photoType
                message.detectedStatus = db.detectedStatus
                message.containKeywords = db.containKeywords
                message.messageStatus = db.messageStatus
                message.showChatThemeTime = db.showChatThemeTime
                // companyInfo is kept in the row as a JSON string and parsed back into a
                // CompanionInfo object here.
                message.companyInfo = JsonUtil.fromJson(db.companyInfo, CompanionInfo::class.java)
                // Sender, profile and location are rebuilt from the row's flattened sender
                // columns; the live branch below repeats the same block.
                val sender = Sender()
                val profile = Profile()
                val location = Location()
                profile.userId = db.senderUserId.toString()
                profile.username = db.senderUsername.toString()
                profile.membership = db.membership
                profile.gender = db.gender
                profile.avatar = db.avatarUrl.toString()
                profile.thumbUrl = db.thumbUrl.toString()
                profile.online = db.online
                profile.hidden = db.hidden
                profile.hiddenGender = db.hiddenGender
                profile.likedMe = db.likedMe
                profile.isAIAccount = db.isAIAccount
                profile.blockedMe = db.blockedMe
                profile.disability = db.disability
                profile.status = db.status
                profile.age = db.age
                location.city = db.location.city
                location.cityId = db.location.cityId
                location.country = db.location.country
                location.countryId = db.location.countryId
                location.state = db.location.state
                location.stateId = db.location.stateId
                sender.profile = profile
                sender.location = location
                message.sender = sender
                // x_info is rebuilt from the typed column that matches messageType, and premium
                // winks keep the raw string. The switch reads db.messageType, not the merged value
                // above, so a row with messageType -1 or any unlisted type serializes videoStatus.
                when (db.messageType) {
                    MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value -> {
                        message.x_info = JsonUtil.toJson(db.boltInfo)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value, MessageTypeIdEnum.MESSAGE_TYPE_SUPPORT_VERIFY.value -> {
                        message.x_info = JsonUtil.toJson(db.teamChannelJumpList)
                    }
                    MessageTypeIdEnum.WINK.value -> {
                        message.x_info = JsonUtil.toJson(db.chatRoomInviteWinkEntity)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value -> {
                        message.x_info = JsonUtil.toJson(db.chatRoomInvite)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value -> {
                        message.x_info = JsonUtil.toJson(db.companionInviteEntity)
                    }
                    MessageTypeIdEnum.VOICE.value -> {
                        message.x_info = JsonUtil.toJson(db.messageVoicePlay)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK.value -> {
                        message.x_info = db.xInfoString
                    }
                    else -> {
                        message.x_info = JsonUtil.toJson(db.videoStatus)
                    }
                }
            } else {
                // Live or local message: most fields go into the wrapped response, while the
                // entity itself gets only localId, historyId, webSocketData and sender beyond the
                // two fields set before the branch.
                val data = CommonMessageResponseEntity()
                data.canWink = db.canWink

                data.localId = db.localId
                message.localId = db.localId
                data.messageId = db.messageId
                data.messageStatus = db.messageStatus
                data.showChatThemeTime = db.showChatThemeTime
                data.photoType = db.photoType
                // Such a row has no history id, so messageId takes its place as the entity's
                // historyId.
                message.historyId = db.messageId

                data.height = db.height
                data.width = db.width
                data.url = db.url.toString()
                // Same size parsing and all-or-nothing fallback as the history branch, applied to
                // the wrapped data.
                if (db.url != null && db.url!!.contains("?w=")) {
                    val ps = db.url!!.split("?w=")
                    if (ps.size > 1) {
                        val hw = ps[1].split("&h=")
                        if (hw.size > 1) {
                            data.width = hw[0].toIntOrNull() ?: 0
                            data.height = hw[1].toIntOrNull() ?: 0
                        }
                    }
                }
                if (data.width == 0 || data.height == 0) {
                    data.height = db.height
                    data.width = db.width
                }

                data.progress = db.progress
                data.type = db.type.toString()
                data.typeId = db.typeId
                data.duration = db.duration.toString()
                data.localPhotoPath = db.localPhotoPath.toString()

                data.privatePhotoCount = db.privatePhotoCount
                data.realChat = db.realChat
                data.canAccessMyPrivate = db.canAccessMyPrivate
                data.privateAlbumStatus = db.privateAlbumStatus
                data.fromUid = db.fromUid.toString()
                data.fromName = db.fromName.toString()
                data.toUid = db.toUid.toString()
                // content and message both prefer the content column and fall back to the message
                // column when it is empty, so both fields carry the same text.
                var content: String = db.content.toString()
                if (content.isEmpty()) content = db.message.toString()
                data.content = content
                var message2: String = db.content.toString()
                if (message2.isEmpty()) message2 = db.message.toString()
                data.message = message2
                // A zero time falls back to created.
                data.time = if (db.time == 0L) db.created else db.time
                data.roomId = db.roomId
                data.anonymousName = db.anonymousName
                data.avatar = db.avatarUrl.toString()
                data.groupId = db.groupId
                data.groupType = db.groupType
                data.showRecall = db.showRecall

                data.reactionType = db.reactionType
                data.reactionInfo = db.reactionInfo
                data.replyInfo = db.replyInfo
                data.detectedStatus = db.detectedStatus
                data.containKeyWords = db.containKeywords
                // A messageId of "-1" or empty falls back to historyId, replacing the plain copy
                // of messageId made above.
                if (db.messageId == "-1" || db.messageId.isEmpty()) {
                    data.messageId = db.historyId.toString()
                } else {
                    data.messageId = db.messageId
                }
                data.imClientId = db.imClientId.toString()

                // Same messageType-to-x_info mapping as the history branch.
                when (db.messageType) {
                    MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value -> {
                        data.x_info = JsonUtil.toJson(db.boltInfo)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value -> {
                        data.x_info = JsonUtil.toJson(db.chatRoomInvite)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value, MessageTypeIdEnum.MESSAGE_TYPE_SUPPORT_VERIFY.value -> {
                        data.x_info = JsonUtil.toJson(db.teamChannelJumpList)
                    }
                    MessageTypeIdEnum.WINK.value -> {
                        data.x_info = JsonUtil.toJson(db.chatRoomInviteWinkEntity)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value -> {
                        data.x_info = JsonUtil.toJson(db.companionInviteEntity)
                    }
                    MessageTypeIdEnum.VOICE.value -> {
                        data.x_info = JsonUtil.toJson(db.messageVoicePlay)
                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK.value -> {
                        data.x_info = db.xInfoString
                    }
                    else -> {
                        data.x_info = JsonUtil.toJson(db.videoStatus)
                    }
                }

                data.attachId = db.attachId

                data.companyInfo = JsonUtil.fromJson(db.companyInfo, CompanionInfo::class.java)
                message.webSocketData = data

                val sender = Sender()
                val profile = Profile()
                val location = Location()
                profile.userId = db.senderUserId.toString()
                profile.username = db.senderUsername.toString()
                profile.membership = db.membership
                profile.gender = db.gender
                profile.avatar = db.avatarUrl.toString()
                profile.thumbUrl = db.thumbUrl.toString()
                profile.online = db.online
                profile.hidden = db.hidden
                profile.hiddenGender = db.hiddenGender
                profile.likedMe = db.likedMe
                profile.isAIAccount = db.isAIAccount
                profile.blockedMe = db.blockedMe
                profile.disability = db.disability
                profile.status = db.status
                profile.age = db.age
                location.city = db.location.city
                location.cityId = db.location.cityId
                location.country = db.location.country
                location.countryId = db.location.countryId
                location.state = db.location.state
                location.stateId = db.location.stateId
                sender.profile = profile
                sender.location = location
                message.sender = sender
            }
            list.add(message)
        }
        return list
    }

    /**
     * List form of the converter below. groupType goes to every item and serves only as a
     * fallback: for history entities without an anonymous name, and for live data whose own
     * groupType is empty.
     */
    fun chatMessageConvertToMessageRepository(
        it: List<ChatMessageViewEntity>,
        groupType: String = ""
    ): List<Conversation> {
        val list: MutableList<Conversation> = ArrayList()
        for (message in it) {
            list.add(
                chatMessageConvertToMessageRepository(
                    message,
                    groupType
                )
            )
        }
        return list
    }

    /**
     * Turns one view entity back into a Conversation row to store. Which fields are read depends
     * on webSocketData, mirroring the two shapes produced by
     * messageRepositoryConvertToChatMessage.
     */
    fun chatMessageConvertToMessageRepository(value: ChatMessageViewEntity, groupType: String = ""): Conversation {
        var db = Conversation()
        // Only a positive key is copied, so an entity that never came from the database leaves
        // Conversation's default key in place.
        if (value.conversation_primary_key > 0) {
            db.conversation_primary_key = value.conversation_primary_key
        }
        db.anonymousRequestedProfile = value.anonymousRequestedProfile
        if (value.webSocketData == null) {
            db.showChatThemeTime = value.showChatThemeTime
            db.canWink = value.canWink
            db.duration = value.duration
            db.historyId = value.historyId
            db.localId = value.localId
            // The history shape has no separate messageId, typeId or time, so they mirror
            // historyId, messageType and created; reading the row back through either name gives
            // the same value.
            db.messageId = value.historyId
            db.message = value.message
            db.messageType = value.messageType
            db.typeId = value.messageType
            db.created = value.created
            db.time = value.created

            db.roomId = value.roomId
            db.anonymousName = value.historyAnonymousName
            // An anonymous name forces the anonymous room type whatever the groupType argument;
            // otherwise the argument, empty by default, is stored.
            db.groupType = if (db.anonymousName.isNullOrEmpty()) groupType else MessageRoomType.ANONYMOUS.value
            // With no group id, the room id stands in.
            db.groupId = if (value.groupId.isEmpty()) value.roomId else value.groupId

            db.privatePhotoCount = value.privatePhotoCount
            db.enableAccessRequest = value.enableAccessRequest
            db.realChat = value.realChat
            db.reactionType = value.reactionType
            db.reactionInfo = value.reactionInfo
            db.replyInfo = value.replyInfo
            db.canAccessMyPrivate = value.canAccessMyPrivate
            db.privateAlbumStatus = value.privateAlbumStatus

            db.photoType = value.photoType
            db.url = value.url
            // Size parsing as on the reading side; if either value is still 0 afterwards, both
            // come from the entity.
            if (value.url.contains("?w=")) {
                val ps = value.url.split("?w=")
                if (ps.size > 1) {
                    val hw = ps[1].split("&h=")
                    if (hw.size > 1) {
                        db.width = hw[0].toIntOrNull() ?: 0
                        db.height = hw[1].toIntOrNull() ?: 0
                    }
                }
            }
            if (db.width == 0 || db.height == 0) {
                db.width = value.width
                db.height = value.height
            }

            val sender = value.sender
            val profile = sender.profile
            val location = sender.location
            db.senderUserId = profile.userId
            db.senderUsername = profile.username
            db.membership = profile.membership
            db.gender = profile.gender
            db.avatarUrl = profile.avatar
            db.thumbUrl = profile.thumbUrl
            db.online = profile.online
            db.hidden = profile.hidden
            db.hiddenGender = profile.hiddenGender
            db.likedMe = profile.likedMe
            db.isAIAccount = profile.isAIAccount
            db.blockedMe = profile.blockedMe
            db.disability = profile.disability
            db.status = profile.status
            db.age = profile.age

            // The sender's Location object is assigned, not copied, so the row and the entity
            // refer to the same instance.
            db.location = location
            // All seven typed x_info columns are filled from the entity's accessors whatever the
            // messageType, and the raw x_info string is kept too; on reading, messageType picks
            // which one is used.
            db.videoStatus = value.xInfoLocalStatus()
            db.chatRoomInvite = value.xInfoChatRoomInviteInfo()
            db.companionInviteEntity = value.xInfoCompanionInvite()
            db.boltInfo = value.xInfoLocalBoltInfo()
            db.teamChannelJumpList = value.xInfoTeamChannelJumpInfo()
            db.chatRoomInviteWinkEntity = value.xInfoChatRoomInviteWink()
            db.messageVoicePlay = value.xInfoMessageVoicePlay()
            db.detectedStatus = value.detectedStatus
            db.containKeywords = value.containKeywords
            // companyInfo goes back to a JSON string, the inverse of the fromJson call on reading.
            db.companyInfo = JsonUtil.toJson(value.companyInfo)
            db.xInfoString = value.x_info
        } else {
            // Reached only when webSocketData was non-null at the check above.
            val data = value.webSocketData
            db.url = data!!.url

            db.canWink = data.canWink

            db.height = data.height
            db.width = data.width
            if (data.url.contains("?w=")) {
                val ps = data.url.split("?w=")
                if (ps.size > 1) {
                    val hw = ps[1].split("&h=")
                    if (hw.size > 1) {
                        db.width = hw[0].toIntOrNull() ?: 0
                        db.height = hw[1].toIntOrNull() ?: 0
                    }
                }
            }
            if (db.width == 0 || db.height == 0) {
                db.height = data.height
                db.width = data.width
            }

            db.progress = data.progress
            // typeId also fills messageType, so the reading side's switch on messageType picks the
            // matching x_info column.
            db.typeId = data.typeId
            db.messageType = data.typeId
            db.type = data.type
            db.messageStatus = data.messageStatus
            db.showChatThemeTime = data.showChatThemeTime
            db.messageId = data.messageId
            db.localId = data.localId
            db.content = data.content
            // message is filled from content too, matching the reading side, which fills both from
            // the same value.
            db.message = data.content
            db.localPhotoPath = data.localPhotoPath
            db.privatePhotoCount = data.privatePhotoCount
            db.realChat = data.realChat
            db.reactionType = data.reactionType
            db.reactionInfo = data.reactionInfo
            db.replyInfo = data.replyInfo
            db.canAccessMyPrivate = data.canAccessMyPrivate
            db.privateAlbumStatus = data.privateAlbumStatus
            db.fromUid = data.fromUid
            // senderUserId and senderUsername start from fromUid and fromName; the profile block
            // below replaces them when fromUid is non-empty, and the username then comes from
            // data.username instead.
            db.senderUserId = data.fromUid
            db.fromName = data.fromName
            db.senderUsername = data.fromName
            db.toUid = data.toUid
            db.roomId = data.roomId
            db.anonymousName = data.anonymousName
            db.groupId = data.groupId
            // An empty groupType on the data takes the argument, and the result is written into
            // the caller's webSocketData, not only the row.
            data.groupType = if (data.groupType.isEmpty()) groupType else data.groupType
            db.groupType = data.groupType
            db.imClientId = data.imClientId
            db.showRecall = data.showRecall
            db.duration = data.duration

            // created and time both take data.time, so either column gives the message time.
            db.created = data.time
            db.time = data.time

            db.photoType = data.photoType
            db.videoStatus = data.xInfoLocalStatus()
            db.chatRoomInvite = data.xInfoChatRoomInviteInfo()
            db.companionInviteEntity = data.xInfoCompanionInvite()
            db.boltInfo = data.xInfoLocalBoltInfo()
            db.teamChannelJumpList = data.xInfoTeamChannelJumpInfo()
            db.chatRoomInviteWinkEntity = data.xInfoChatRoomInviteWink()
            db.messageVoicePlay = data.xInfoMessageVoicePlay()
            db.detectedStatus = data.detectedStatus
            db.containKeywords = data.containKeyWords
            db.attachId = data.attachId.toString()
            db.companyInfo = JsonUtil.toJson(data.companyInfo)
            db.xInfoString = data.x_info
            // The caller's sender profile is updated in place with the data's user id, username,
            // avatar and gender before being copied; its other fields keep whatever the entity
            // already had.
            val sender = value.sender
            val profile = sender.profile
            val location = sender.location
            profile.userId = data.fromUid
            profile.username = data.username
            profile.avatar = data.avatar
            profile.gender = data.gender
            // With an empty fromUid, every sender column except senderUserId and senderUsername
            // keeps the Conversation default.
            if (profile.userId.isNotEmpty()) {
                db.senderUserId = profile.userId
                db.senderUsername = profile.username
                db.membership = profile.membership
                db.gender = profile.gender
                db.avatarUrl = profile.avatar
                db.thumbUrl = profile.thumbUrl
                db.online = profile.online
                db.hidden = profile.hidden
                db.hiddenGender = profile.hiddenGender
                db.likedMe = profile.likedMe
                db.isAIAccount = profile.isAIAccount
                db.blockedMe = profile.blockedMe
                db.disability = profile.disability
                db.status = profile.status
                db.age = profile.age
            }
            // The sender location replaces the default only when it has a country id.
            if (location.countryId.isNotEmpty()) {
                db.location = location
            }
        }

        return db
    }



    /**
     * The server's rows in [newList] replace the stored ones, keeping what only this device knows:
     * the draft and the pin time of a user already stored in [storedList].
     */
    fun balanceInsertMessageUserList(storedList: List<MessageUsers>, newList: List<MessageUsers>): List<MessageUsers> {
        // associateBy keeps the last row for a repeated userId, so that row supplies the kept
        // draft and pin values.
        val stored = storedList.associateBy { it.userId }
        // Output follows newList in order and size: stored users missing from newList are dropped,
        // and new users with no stored match pass through unchanged. copy leaves every other field
        // as the server sent it.
        return newList.map { user ->
            stored[user.userId]?.let { old ->
                user.copy(draft = old.draft, draftCreated = old.draftCreated, topTime = old.topTime)
            } ?: user
        }
    }
}
