/*
 * Exposes the message repository to UI code. Two mediator lists mirror the repository's live
 * all-users and unread-users queries, each mapped through MessageUtil. Each public function
 * launches a coroutine that calls one repository method, and the read methods hand the result to a
 * load callback. All coroutines run on the main dispatcher under viewModelJob, so cancelling that
 * job in onCleared stops pending work and any callbacks not yet run. Writes return nothing to the
 * caller, and their relative order is left to the repository.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.db.MessageUsers
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.ReactionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MessageUsersViewModel(private val messageRepository: MessageRepository) : ViewModel() {

    /**
     * Set to true in init and not changed anywhere else in this class.
     */
    var isInitGetAllUsers: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Filled only by the source added in init, so its value is always a mapped snapshot of the
     * repository's all-users query.
     */
    var chatUsersList = MediatorLiveData<List<ChatUsersListEntity>>()
    var chatUnreadUsersList = MediatorLiveData<List<ChatUsersListEntity>>()
    /**
     * Parent of every coroutine launched here; the scope's lifetime ends only when onCleared
     * cancels this job.
     */
    private val viewModelJob = Job()
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    init {
        isInitGetAllUsers.value = true
        // MediatorLiveData observes its sources only while it has active observers, so the mapping
        // runs on the main thread only while the list is being observed.
        chatUsersList.addSource(messageRepository.getAllUsers().map {
            MessageUtil.messageUserToChatUser(it)
        }, chatUsersList::setValue)
        chatUnreadUsersList.addSource(messageRepository.getAllUnreadUsers().map {
            MessageUtil.messageUserToChatUser(it)
        }, chatUnreadUsersList::setValue)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels every coroutine still running in viewModelScope, so no callback fires after the
        // ViewModel is cleared.
        viewModelJob.cancel()
    }

    /**
     * Returns the launched Job so a caller can cancel or join it; load runs on the main dispatcher
     * once the repository call returns.
     */
    fun getAllChatUsers(load: (List<MessageUsers>) -> Unit) =
        viewModelScope.launch {
            val result = messageRepository.getAllChatUsers()
            load(result)
        }

    fun getUsersByIds(userIds: Array<String>, load: (List<MessageUsers>) -> Unit) = viewModelScope.launch {
        val result = messageRepository.getUsersByIds(userIds)
        load(result)
    }

    fun insertMessageUsers(messageUsers: MessageUsers) {
        viewModelScope.launch {
            messageRepository.insertMessageUsers(messageUsers)
        }
    }

    fun deleteMessageUsers(messageUsers: MessageUsers) {
        viewModelScope.launch {
            messageRepository.deleteMessageUsers(messageUsers)
        }
    }

    fun upDateLastMessage(messageUsers: MessageUsers?) {
        viewModelScope.launch {
            // A null argument ends the coroutine without touching the repository.
            if (messageUsers == null) return@launch
            // Only the three last-message fields are copied onto the stored row. Every other column
            // keeps its stored value.
            val result = messageRepository.getDraftByUserId(messageUsers.userId) ?: return@launch
            result.let {
                it.lastMessageSenderId = messageUsers.lastMessageSenderId
                it.lastMessage = messageUsers.lastMessage
                it.lastMessageCreated = messageUsers.lastMessageCreated
                messageRepository.upDateLastMessage(it)
            }
        }
    }

    /**
     * The default empty ids are passed through unchanged, so the repository decides which rows an
     * empty message_id or roomId matches.
     */
    fun updateMessageContent(message_id: String = "", content: String, roomId: String = "", type: String, typeId: Int) {
        viewModelScope.launch {
            messageRepository.updateMessageContent(message_id, content, roomId,type,typeId)
        }
    }

    fun upDateLastCanAccessMyPrivate(userId: String, anAccessMyPrivate: Int) {
        viewModelScope.launch {
            messageRepository.upDateLastCanAccessMyPrivate(userId, anAccessMyPrivate)
        }
    }

    fun insertMessageUsersList(messageUsersList: List<MessageUsers>) {
        viewModelScope.launch {
            messageRepository.insertMessageUsersList(messageUsersList)
        }
    }

    /**
     * Reconciles a fresh batch of users with the stored rows before persisting it.
     */
    fun pullToRefresh(
        messageUsersList: List<MessageUsers>,
        load: (List<MessageUsers>) -> Unit
    ) {
        viewModelScope.launch {
            // All ids are looked up in one query; for example, three incoming users become one
            // array of three ids.
            val userIdList = messageUsersList.map { it.userId }
            val insertResult = messageRepository.getUsersByIds(userIdList.toTypedArray())
            // The stored rows and the incoming list are combined by MessageUtil, and that combined
            // list is both what gets saved and what load receives.
            val mNewList = MessageUtil.balanceInsertMessageUserList(insertResult, messageUsersList)
            messageRepository.insertMessageUsersList(mNewList)
            // Called only after the insert has returned, so the callback sees the same list that
            // was written.
            load(mNewList)
        }
    }

    fun updateReactionStatusMessage(message_id: String, roomId: String, reactionInfo: List<ReactionInfo>) {
        viewModelScope.launch {
            messageRepository.updateReactionStatusMessage(message_id, roomId, reactionInfo)
        }
    }

    fun updateConversationReactionByRoomId(roomIds: String, reactionType: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateConversationReactionByRoomId(roomIds, reactionType)
        }
    }

    fun updateConversationCanWinkByRoomId(roomIds: String, canWink: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateConversationCanWinkByRoomId(roomIds, canWink)
        }
    }

    fun updateConversationMessageByLocalId(
        message_id: String,
        local_id: String,
        messageStatus: Int,
        roomIds: String,
        width: Int = 0,
        height: Int = 0
    ) {
        viewModelScope.launch {
            messageRepository.updateConversationMessageStatus(
                message_id,
                local_id,
                messageStatus,
                roomIds,
                width,
                height
            )
        }
    }

    /**
     * Makes the same repository call as updateMessageContent with the same arguments.
     */
    fun updateMessageContentByMessageId(message_id: String = "", content: String, roomId: String = "", type: String, typeId: Int) {
        viewModelScope.launch {
            messageRepository.updateMessageContent(message_id, content,roomId,type,typeId)
        }
    }

    fun updateVideoChatMessageContentByMessageId(
        message_id: String = "",
        content: String,
        videoStatus: Int,
        duration: String
    ) {
        viewModelScope.launch {
            // Matches the message by message_id; the variant below also passes localId to the
            // repository.
            messageRepository.updateVideoChatMessageContent(message_id, content, videoStatus, duration)
        }
    }

    fun updateVideoChatMessageContentByLocalId(
        message_id: String = "",
        content: String,
        videoStatus: Int,
        duration: String,
        localId: String
    ) {
        viewModelScope.launch {
            messageRepository.updateVideoChatMessageByLocalId(
                message_id,
                content,
                videoStatus,
                duration,
                localId
            )
        }
    }

    fun getChatListByRoomId(roomId: String, load: (List<Conversation>) -> Unit) = viewModelScope.launch {
        val list = messageRepository.getConversationListByRoomId(roomId)
        // Null entries from the repository are dropped, so load always gets a list of non-null
        // conversations.
        load(list.filterNotNull())
    }

    fun updateReplyTypeId(msgId: String, replyTypeId: Int) {
        viewModelScope.launch {
            messageRepository.updateReplyTypeId(msgId, replyTypeId)
        }
    }

    fun getConversationByMessageId(message_id: String, load: (Conversation) -> Unit) =
        viewModelScope.launch {
            // A missing row is replaced by a default Conversation, so load is always called and
            // cannot tell "not found" from an empty conversation.
            var item = messageRepository.getConversationByMessageId(message_id) ?: Conversation()
            load(item)
        }

    fun getConversationByLocalId(localId: String, load: (Conversation) -> Unit) =
        viewModelScope.launch {
            var item = messageRepository.getConversationByLocalId(localId) ?: Conversation()
            load(item)
        }

    /**
     * Upserts by localId; a null argument does nothing.
     */
    fun insertConversationItem(chatMessageConvertToMessageRepository: Conversation?) {
        viewModelScope.launch {
            if (chatMessageConvertToMessageRepository == null) return@launch
            val item = messageRepository.getConversationByLocalId(chatMessageConvertToMessageRepository.localId)
            // With no stored row for this localId, the conversation is inserted as given.
            if (item == null)
                messageRepository.insertConversation(chatMessageConvertToMessageRepository)
            else
                messageRepository.insertConversation(chatMessageConvertToMessageRepository.also {
                    // This mutates the caller's object: it takes the stored row's primary key, so
                    // the insert carries the existing key instead of the object's own.
                    it.conversation_primary_key = item.conversation_primary_key
                })
        }
    }

    fun cleanUpUnReadCount(userId: String?) {
        viewModelScope.launch {
            // A null userId reaches the repository as an empty string.
            messageRepository.cleanUpUnReadCount(userId.orEmpty())
        }
    }

    fun updateMatchStatus(userId: String?, liked: Int = 0, likedMe: Int = 0, matchedExpired: Int = 0) {
        viewModelScope.launch {
            // The zero defaults are written as given, so omitted flags are set to 0, not left
            // unchanged.
            messageRepository.updateUserListMatchStatus(userId.orEmpty(), liked, likedMe, matchedExpired)
        }
    }

    fun updateTopTime(userId: String?, msgTopTime: Long) {
        viewModelScope.launch {
            // toString turns a null userId into the text "null", where the neighbouring methods
            // use orEmpty and pass an empty string.
            messageRepository.updateTopTime(userId.toString(), msgTopTime)
        }
    }

    fun updateDraft(userId: String?, draftCreated: Long, lastMessageCreated: Long, draftStr: String) {
        viewModelScope.launch {
            // Both timestamps and the draft text are passed through; a null userId becomes an
            // empty string.
            messageRepository.updateDraft(userId.orEmpty(), draftCreated, lastMessageCreated, draftStr)
        }
    }

    fun updateUserStatus(userId: String?) {
        viewModelScope.launch {
            messageRepository.updateUserStatus(userId.orEmpty())
        }
    }

    fun updateTeamChannelIsOpen(isOpen: Int) {
        viewModelScope.launch {
            // Takes no user or room id, so which rows change is decided entirely by the
            // repository.
            messageRepository.updateTeamChannelIsOpen(isOpen)
        }
    }

    fun updateDetectedStatus(msgId: String, status: Int) {
        viewModelScope.launch {
            messageRepository.updateDetectedStatus(msgId, status)
        }
    }

    fun updateChatThemeData(userId: String?, backgroundUrl: String, backgroundAttachId: String) {
        viewModelScope.launch {
            // The background URL and attachment id are passed through as given.
            messageRepository.updateChatThemeData(userId.orEmpty(), backgroundUrl, backgroundAttachId)
        }
    }

    fun updateRequestAccessPrivatePhotoStatus(roomId: String, canAccessMyPrivate: Int = 0) {
        viewModelScope.launch {
            // Keyed by roomId, not userId; the zero default is written when the caller omits the
            // value.
            messageRepository.updateRequestAccessPrivatePhotoStatus(roomId, canAccessMyPrivate)
        }
    }
}
