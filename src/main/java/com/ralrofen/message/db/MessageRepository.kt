/*
 * Stores and reads chat data for the message screens by wrapping two DAOs taken from
 * MessageDatabase: messageUsersDao for the per-user conversation list and conversationDao for
 * individual messages and chat-room messages. Methods that return LiveData hand the DAO result
 * straight back for observers. Every suspend method runs its DAO call inside
 * withContext(Dispatchers.IO), so callers can use it from a main-thread coroutine and resume once
 * the write or query finishes. One shared instance is built lazily by getInstance, and building it
 * opens the database with BaseApplication.gContext. deleteMessageAllDb and
 * updateConversationCanWinkByRoomId each write to both DAOs.
 */
package com.ralrofen.message.db

import androidx.lifecycle.LiveData
import com.ralrofen.libs.BaseApplication
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor means the only way to get an instance is the companion's getInstance, so
 * every caller shares the same two DAO references.
 */
class MessageRepository private constructor() {
    /**
     * DAO for conversation-list rows (one per chatting user), used by the user, draft, top-time,
     * theme and match-status methods.
     */
    private val messageUsersDao: MessageUsersDao
    /**
     * DAO for message rows keyed by message id, local id, room id or group id.
     */
    private val conversationDao: ConversationDao

    init {
        // BaseApplication.gContext must already hold a usable context when getInstance is first
        // called, because this block runs during that first call.
        val messageUser = MessageDatabase.getInstance(BaseApplication.gContext)
        messageUsersDao = messageUser.messageUsersDao()
        conversationDao = messageUser.conversationDao()
    }

    // 获取所有会话用户信息
    fun getAllUsers(): LiveData<List<MessageUsers>> {
        // There is no withContext here: the LiveData is returned directly and callers observe it
        // rather than suspend on it.
        return messageUsersDao.getAllUsers()
    }

    // 获取全部有未读消息的会话用户
    fun getAllUnreadUsers(): LiveData<List<MessageUsers>> {
        return messageUsersDao.getAllUnReadUsers()
    }

    //获取全部可发送的聊天的数据
    suspend fun getAllChatUsers(): List<MessageUsers> {
        // withContext suspends the caller until the DAO query returns on the IO dispatcher, then
        // yields the list as the function's result.
        return withContext(Dispatchers.IO) {
            messageUsersDao.getAllChatUsers()
        }
    }

    //获取对应id的数据
    suspend fun getUsersByIds(userIds: Array<String>): List<MessageUsers> {
        return withContext(Dispatchers.IO) {
            // The spread operator passes the array's elements as the DAO's vararg parameter, so an
            // array of three ids becomes three separate arguments.
            messageUsersDao.getUsersByIds(*userIds)
        }
    }

    // 插入会话用户信息
    suspend fun insertMessageUsers(messageUsers: MessageUsers) {
        withContext(Dispatchers.IO) {
            messageUsersDao.insert(messageUsers)
        }
    }

    // 更新最后一条会话
    suspend fun upDateLastMessage(messageUsers: MessageUsers) {
        withContext(Dispatchers.IO) {
            messageUsersDao.upDateLastMessage(messageUsers)
        }
    }

    // 更新是否可访问我的私密相册
    suspend fun upDateLastCanAccessMyPrivate(userId: String, canAccessMyPrivate: Int) {
        withContext(Dispatchers.IO) {
            messageUsersDao.upDateLastCanAccessMyPrivate(userId, canAccessMyPrivate)
        }
    }

    // 删除会话用户信息
    suspend fun deleteMessageUsers(messageUsers: MessageUsers) {
        withContext(Dispatchers.IO) {
            messageUsersDao.delete(messageUsers)
        }
    }

    // 插入会话列表
    suspend fun insertMessageUsersList(messageUsersList: List<MessageUsers>) {
        withContext(Dispatchers.IO) {
            messageUsersDao.insertList(messageUsersList)
        }
    }

    // 删除所有会话用户和消息数据
    suspend fun deleteMessageAllDb() {
        withContext(Dispatchers.IO) {
            // Users are deleted first, then messages, as two separate calls in one IO block;
            // nothing here wraps them in a single transaction.
            messageUsersDao.deleteAll()
            conversationDao.deleteAll()
        }
    }

    // 下拉刷新后更新会话用户
    suspend fun pullToRefresh(messageUsersList: List<MessageUsers>) {
        withContext(Dispatchers.IO) {
            messageUsersDao.pullToRefresh(messageUsersList)
        }
    }

    // 清除未读消息条数
    suspend fun cleanUpUnReadCount(userId: String) {
        withContext(Dispatchers.IO) {
            messageUsersDao.cleanUpUnReadCount(userId)
        }
    }

    // 条目置顶
    suspend fun updateTopTime(userId: String, msgTopTime: Long) {
        withContext(Dispatchers.IO) {
            messageUsersDao.updateTopTime(userId, msgTopTime)
        }
    }


    // 设置草稿
    suspend fun updateDraft(userId: String, draftCreated: Long, lastMessageCreated: Long, draftStr: String) {
        withContext(Dispatchers.IO) {
            messageUsersDao.updateDraft(userId, draftCreated, lastMessageCreated, draftStr)
        }
    }

    // 修改黑名单用户的状态
    suspend fun updateUserStatus(userId: String) {
        withContext(Dispatchers.IO) {
            // The status is always the literal 3, so callers choose only which user is updated,
            // not the value written.
            messageUsersDao.updateUserStatus(userId, 3)
        }
    }

    // 更新team是否可用
    suspend fun updateTeamChannelIsOpen(isOpen: Int) {
        withContext(Dispatchers.IO) {
            // The team-channel row is selected by the enum's value turned into a String, and
            // isOpen is turned into a String as well, so passing 1 sends "1" to the DAO.
            messageUsersDao.updateTeamChannelIsOpen(
                MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value.toString(),
                isOpen.toString()
            )
        }
    }

    // 更新 是否匹配状态
    suspend fun updateUserListMatchStatus(userId: String, liked: Int = 0, likedMe: Int = 0, matchedExpired: Int = 0) {
        withContext(Dispatchers.IO) {
            messageUsersDao.updateUserListMatchStatus(
                userId,
                liked,
                likedMe, matchedExpired
            )
        }
    }

    // 更新当前发送的消息是否可用
    suspend fun updateSentMessageStatus(userId: String, sentMessageStatus: Int = 0) {
        // Omitting sentMessageStatus writes 0.
        withContext(Dispatchers.IO) {
            messageUsersDao.updateSentMessageStatus(userId, sentMessageStatus)
        }
    }

    //********************************************************************************************************************

    // 根据roomId获取全部数据
    fun getConversationByRoomId(roomIds: String): LiveData<List<Conversation?>> {
        // Elements of the returned list are nullable, so observers must handle null entries.
        return conversationDao.getConversationByRoomId(roomIds)
    }

    // 插入会话
    suspend fun insertConversation(conversation: Conversation) {
        withContext(Dispatchers.IO) {
            conversationDao.insert(conversation)

        }
    }

    // 更新会话的已读状态
    suspend fun updateConversationReadStatus(conversationItem: List<Conversation>) {
        // The whole list goes to the DAO in one call rather than one call per message.
        withContext(Dispatchers.IO) {
            conversationDao.updateConversationReadStatus(conversationItem)
        }
    }

    // 更新消息访问隐私照片的状态
    suspend fun updateMessageAccessPrivatePhotoStatus(conversationItem: List<Conversation>) {
        withContext(Dispatchers.IO) {
            conversationDao.updateMessageAccessPrivatePhotoStatus(conversationItem)
        }
    }

    // 更新邀请上传图片的状态
    suspend fun updateInviteUploadPhotoPhoto(conversationItem: List<Conversation>) {
        withContext(Dispatchers.IO) {
            conversationDao.updateInviteUploadPhotoPhoto(conversationItem)
        }
    }

    // 更新请求访问隐私照片的状态
    suspend fun updateRequestAccessPrivatePhotoStatus(
        roomId: String,
        canAccessMyPrivate: Int = 0
    ) {
        // Omitting canAccessMyPrivate writes 0 for the given room.
        withContext(Dispatchers.IO) {
            conversationDao.updateRequestAccessPrivatePhotoStatus(roomId, canAccessMyPrivate)
        }
    }

    // 更新match的状态
    suspend fun updateMatchStatus(message_id: String, realChat: Int = 0) {
        withContext(Dispatchers.IO) {
            // Omitting realChat writes 0 for the message with this id.
            conversationDao.updateMatchStatus(message_id, realChat)
        }
    }

    // 插入会话列表
    suspend fun insertConversationList(conversationList: List<Conversation?>) {
        withContext(Dispatchers.IO) {
            // The list may contain nulls; it is passed to the DAO unchanged.
            conversationDao.insertList(conversationList)
        }
    }

    // 更新音频的URL
    suspend fun updateConversationAudioUrl(
        url: String,
        localPhotoPath: String,
        local_id: String,
        duration: Int = 0,
        createTime: Long,
        attachId: String = ""
    ) {
        withContext(Dispatchers.IO) {
            // The local id identifies the message, so the row can be updated with the uploaded URL
            // and attach id after sending; duration defaults to 0.
            conversationDao.updateConversationAudioUrl(url,localPhotoPath,local_id,duration,createTime,attachId)
        }
    }

    // 更新图片URl
    suspend fun updateConversationImageUrl(
        url: String,
        localPhotoPath: String,
        local_id: String,
        width: Int = 0,
        height: Int = 0,
        createTime: Long,
        progress: Int = 0,
        attachId: String = ""
    ) {
        withContext(Dispatchers.IO) {
            // width, height and progress each default to 0, so a call that gives only the URLs,
            // local id and createTime writes zeros for those three.
            conversationDao.updateConversationImageUrl(
                url, localPhotoPath, local_id,
                width, height, createTime, progress, attachId
            )
        }
    }

    // 根据roomId更新reaction类型
    suspend fun updateConversationReactionByRoomId(roomIds: String, reactionType: Int = 0) {
        withContext(Dispatchers.IO) {
            // Only messageUsersDao receives this update; no message row in conversationDao is
            // touched here.
            messageUsersDao.updateConversationReactionByRoomId(roomIds, reactionType)
        }
    }

    // 更新是否可wink
    suspend fun updateConversationCanWinkByRoomId(roomIds: String, canWink: Int = 0) {
        withContext(Dispatchers.IO) {
            // The same canWink value is written to the conversation-list row first and then to the
            // message rows of that room.
            messageUsersDao.updateConversationCanWinkByRoomId(roomIds, canWink)
            conversationDao.updateConversationCanWinkByRoomId(roomIds, canWink)
        }
    }

    // 请求聊天，对方是否使用了匿名
    suspend fun updateConversationAnonymousRequestedProfile(
        roomId: String,
        sendUserId: String, anonymousRequestedProfile: Int = 0
    ) {
        withContext(Dispatchers.IO) {
            // Both the room and the sending user are passed, so the DAO can narrow the update to
            // messages from that sender in that room.
            conversationDao.updateConversationAnonymousRequestedProfile(
                roomId, sendUserId, anonymousRequestedProfile
            )
        }
    }

    // 更新发送状态
    suspend fun updateConversationMessageStatus(
        message_id: String, local_id: String, messageStatus: Int,
        roomIds: String, width: Int = 0, height: Int = 0
    ) {
        withContext(Dispatchers.IO) {
            // Messages are matched using both message_id and local_id, together with the room;
            // width and height default to 0 when not given.
            conversationDao.updateConversationMessageStatus(message_id, local_id, messageStatus, roomIds, width, height)
        }
    }

    // 根据roomId获取全部数据
    suspend fun getConversationListByRoomId(roomIds: String):List<Conversation?> {
        return withContext(Dispatchers.IO) {
            // Unlike getConversationByRoomId, this returns a one-off list, so later changes are
            // not delivered to the caller.
            conversationDao.getConversationListByRoomId(roomIds)
        }
    }

    // 根据id获取对应的草稿数据
    suspend fun getDraftByUserId(userId: String): MessageUsers? {
        return withContext(Dispatchers.IO) {
            // Returns null when the DAO finds no row for the user.
            messageUsersDao.getDraftByUserId(userId)
        }
    }

    // 根据messageId获取对应的数据
    suspend fun getConversationByMessageId(message_id: String): Conversation? {
        return withContext(Dispatchers.IO) {
            conversationDao.getConversationByMessageId(message_id)
        }
    }

    // 更新消息内容
    suspend fun updateMessageContent(message_id: String = "", content: String, roomId: String = "", type: String, typeId: Int) {
        withContext(Dispatchers.IO) {
            // message_id and roomId have defaults, so a caller can name just the one it has.
            conversationDao.updateMessageContent(message_id, content, roomId, type, typeId)
        }
    }

    // 更新消息的reaction状态
    suspend fun updateReactionStatusMessage(message_id: String, roomId: String, reactionInfo: List<ReactionInfo>) {
        withContext(Dispatchers.IO) {
            // The reaction list is passed as a whole for one message in one room.
            conversationDao.updateReactionStatusMessage(message_id, roomId, reactionInfo)
        }
    }

    // 更新视频消息内容
    suspend fun updateVideoChatMessageContent(message_id: String = "", content: String, videoStatus: Int, duration: String) {
        withContext(Dispatchers.IO) {
            // Matches the message by message_id; the next two methods use the local id instead.
            conversationDao.updateVideoChatMessageContent(message_id, content, videoStatus, duration)
        }
    }

    // 根据localId更新视频消息内容
    suspend fun updateVideoChatMessageByLocalId(message_id: String = "", content: String, videoStatus: Int, duration: String, localId: String) {
        withContext(Dispatchers.IO) {
            // Passes both message_id and localId, letting a message that has only a local id so
            // far receive its server id and video fields.
            conversationDao.updateVideoChatMessageByLocalId(message_id, content, videoStatus, duration, localId)
        }
    }


    // 根据localId更新视频消息内容
    suspend fun updateVideoChatMessageContentByLocalId(message_id: String = "", content: String, local_id: String) {
        withContext(Dispatchers.IO) {
            conversationDao.updateVideoChatMessageContentByLocalId(message_id, content, local_id)
        }
    }

    // 更新bolt消息状态
    suspend fun updateBoltMessageOp(messageId: String, oppositeReadTime: Long) {
        withContext(Dispatchers.IO) {
            // Records the other side's read time for the message.
            conversationDao.updateBoltMessageOp(messageId, oppositeReadTime)
        }
    }

    // 更新bolt消息状态
    suspend fun updateBoltMessageSelf(messageId: String, selfReadTime: Long) {
        withContext(Dispatchers.IO) {
            // Records this user's own read time for the message.
            conversationDao.updateBoltMessageSelf(messageId, selfReadTime)
        }
    }

    // 删除提示类型的消息
    suspend fun deleteTipsMessage(roomId: String, typeId: Int) {
        withContext(Dispatchers.IO) {
            // Deletes messages of the given typeId in the room.
            conversationDao.deleteTipsMessage(roomId, typeId)
        }
    }

    // 更新被举报的图片
    suspend fun updateReportedImage(messageId: String) {
        withContext(Dispatchers.IO) {
            // Uses the one-argument updateReportedImage overload.
            conversationDao.updateReportedImage(messageId)
        }
    }

    // 更新错误图片
    suspend fun updateFailedImageUrl(messageId: String, imgHttpUrl: String) {
        withContext(Dispatchers.IO) {
            // Uses the two-argument updateReportedImage overload, which also receives the HTTP
            // URL.
            conversationDao.updateReportedImage(messageId, imgHttpUrl)

        }
    }

    // 更新公司信息
    suspend fun updateCompanyInfo(messageId: String, info: String) {
        withContext(Dispatchers.IO) {
            conversationDao.updateCompanyInfo(messageId, info)
        }
    }

    // 更新回复消息类型
    suspend fun updateReplyTypeId(msgId: String, replyTypeId: Int) {
        withContext(Dispatchers.IO) {
            conversationDao.updateReplyTypeId(msgId, replyTypeId)
        }
    }

    // 更新可访问图片状态
    suspend fun updateEnableAccessRequest(msgId: String, enableAccessRequest: Boolean) {
        withContext(Dispatchers.IO) {
            // The flag is passed as a Boolean, unlike most other status values here, which are
            // Ints.
            conversationDao.updateEnableAccessRequest(msgId, enableAccessRequest)
        }
    }

    // 更新图片内容检测状态
    suspend fun updateDetectedStatus(msgId: String, status: Int) {
        withContext(Dispatchers.IO) {
            // Stores the detection status code for one message.
            conversationDao.updateDetectedStatus(msgId, status)
        }
    }

    // 更新语音播放状态
    suspend fun updateVoicePlayStatus(msgId: String, time: Long) {
        withContext(Dispatchers.IO) {
            // Stores a time value against the voice message.
            conversationDao.updateVoicePlayStatus(msgId, time)
        }
    }

    // 根据localId删除消息
    suspend fun deleteMessageByLocalId(localId: String, roomId: String) {
        withContext(Dispatchers.IO) {
            // The room id is passed along with the local id, so the delete is limited to that
            // room.
            conversationDao.deleteMessageByLocalId(localId, roomId)
        }
    }

    // 根据localId获取消息
    suspend fun getConversationByLocalId(localId: String): Conversation? {
        return withContext(Dispatchers.IO) {
            // Returns null when no message has this local id.
            conversationDao.getConversationByLocalId(localId)
        }
    }

    // 根据localId获取消息并回调，查不到时回调空消息
    suspend fun getConversationByLocalIdProcess(localId: String, load:((Conversation)->Unit)) {
        withContext(Dispatchers.IO) {
            // When the lookup returns null, a default-constructed Conversation is used instead, so
            // load is called exactly once in either case.
            val info = conversationDao.getConversationByLocalId(localId) ?: Conversation()
            // load runs on the IO dispatcher, so UI work inside the callback has to switch threads
            // itself.
            load(info)
        }
    }

    // 更新聊天主题背景
    suspend fun updateChatThemeData(userId: String, backgroundUrl: String, backgroundAttachId: String) {
        withContext(Dispatchers.IO) {
            // Sets the background URL and attach id on the user's conversation-list row.
            messageUsersDao.updateChatThemeData(userId, backgroundUrl, backgroundAttachId)
        }
    }

    // 更新聊天室message相关内容的状态
    suspend fun updateChatroomMessageStatus(message_id: String, local_id: String, messageStatus: Int, groupId: String, width: Int = 0, height: Int = 0) {
        withContext(Dispatchers.IO) {
            // Same shape as updateConversationMessageStatus, but scoped by groupId instead of a
            // room id.
            conversationDao.updateChatroomMessageStatus(message_id, local_id, messageStatus, groupId, width, height)
        }
    }

    // 根据groupId获取全部数据
    fun getConversationByGroupId(groupId: String): LiveData<List<Conversation?>> {
        // Observed as LiveData like getConversationByRoomId, but keyed by chat-room group.
        return conversationDao.getConversationByGroupId(groupId)
    }

    // 聊天室根据groupId获取全部数据
    suspend fun getChatListByGroupId(groupId: String): List<Conversation?> {
        return withContext(Dispatchers.IO) {
            // One-off snapshot of the group's messages; later changes are not delivered to the
            // caller.
            conversationDao.getChatListByGroupId(groupId)
        }
    }

    // 加入chatRoom时初始化对应的内容
    suspend fun initChatRoomNewWorkData(data: List<Conversation>, groupId: String) {
        withContext(Dispatchers.IO) {
            // The fetched message list and groupId go to the DAO together in one call when the
            // chat room is joined.
            conversationDao.initChatRoomNewWorkData(data, groupId)
        }
    }

    // 更新聊天室消息的reaction状态
    suspend fun updateChatRoomReactionStatusMessage(
        message_id: String,
        reactionInfo: List<ReactionInfo>
    ) {
        withContext(Dispatchers.IO) {
            // Only the message id is passed, with no room or group scope, unlike
            // updateReactionStatusMessage.
            conversationDao.updateChatRoomReactionStatusMessage(message_id, reactionInfo)
        }
    }

    // 更新聊天室message相关内容的状态
    suspend fun updateChatRoomMessageContent(message_id: String = "", content: String, type: String, typeId: Int) {
        withContext(Dispatchers.IO) {
            // Same as updateMessageContent, but without a room id.
            conversationDao.updateChatRoomMessageContent(message_id, content, type, typeId)
        }
    }

    // 根据roomId更新对应的ShowChatThemeTime
    suspend fun updateChatThemByRoomId(showChatThemeTime: Int = 0, roomId: String = "-1") {
        withContext(Dispatchers.IO) {
            // With no arguments it writes 0 to rows whose room id is "-1".
            conversationDao.updateChatThemeByRoomId(showChatThemeTime, roomId)
        }
    }

    // 删除被拉黑用户的所有消息
    suspend fun deleteMessageAfterBlock(roomId: String = "-1") {
        withContext(Dispatchers.IO) {
            // With no argument the roomId passed is "-1".
            conversationDao.deleteMessageAfterBlock(roomId)
        }
    }

    // 删除聊天室中被拉黑用户的所有消息
    suspend fun chatRoomDeleteMessageAfterBlock(groupId: String, userId: String) {
        withContext(Dispatchers.IO) {
            // Both the group and the user are passed, so only that user's messages in that group
            // are targeted.
            conversationDao.chatRoomDeleteMessageAfterBlock(groupId, userId)
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still build exactly one
         * repository.
         */
        private val repository by lazy {
            MessageRepository()
        }

        /**
         * Returns the shared instance, creating it and opening the database on the first call.
         */
        fun getInstance() = repository
    }
}
