/*
 * Presents one chat group's messages and forwards message edits to MessageRepository. The init
 * block maps the repository's conversation LiveData for the constructor's groupId into view
 * entities and feeds them into conversationMessageList, so observers get a freshly converted list
 * each time that source emits. Each write method launches one coroutine on a Main-dispatcher scope
 * owned by this class and returns at once, so callers don't wait for the write. onCleared cancels
 * that scope's job, dropping any write still pending.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatRoomViewModel(
    private val messageRepository: MessageRepository,
    groupId: String
) : ViewModel() {

    /**
     * Parent of every coroutine launched here; once onCleared cancels it, coroutines launched
     * afterwards don't run their bodies.
     */
    private val viewModelJob = Job()
    /**
     * Inside this class, this private property shadows the lifecycle library's viewModelScope
     * extension, so its cancellation depends on onCleared.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    var conversationMessageList = MediatorLiveData<List<ChatMessageViewEntity>>()

    init {
        // The mapping runs on the main thread for each emission, and null entries are removed
        // before conversion.
        val txs = Transformations.map(messageRepository.getConversationByGroupId(groupId)) { input ->
            MessageUtil.messageRepositoryConvertToChatMessage(input.filterNotNull())
        }
        // The mediator observes txs only while conversationMessageList has an active observer, and
        // passes each converted list through unchanged.
        conversationMessageList.addSource(txs, conversationMessageList::setValue)
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    fun insertConversationItemList(list: List<Conversation>) {
        viewModelScope.launch {
            messageRepository.insertConversationList(list)
        }
    }

    fun insertConversationItem(conversationItem: Conversation?) {
        viewModelScope.launch {
            // A null item ends the coroutine without calling the repository.
            messageRepository.insertConversation(conversationItem ?: return@launch)
        }
    }

    fun updateConversationItemReadStatus(conversationItem: List<Conversation>) {
        viewModelScope.launch {
            messageRepository.updateConversationReadStatus(conversationItem)
        }
    }

    fun updateChatroomMessageStatus(
        message_id: String,
        local_id: String,
        messageStatus: Int,
        groupId: String,
        width: Int = 0,
        height: Int = 0
    ) {
        viewModelScope.launch {
            // Width and height default to 0 when the caller omits them, and are forwarded
            // unchanged.
            messageRepository.updateChatroomMessageStatus(message_id, local_id, messageStatus, groupId, width, height)
        }
    }

    /**
     * Returns the Job so a caller can cancel or join the load; load is called on the main
     * dispatcher with null entries already removed.
     */
    fun getChatListByGroupId(groupId: String, load: (List<Conversation>) -> Unit): Job {
        return viewModelScope.launch {
            val chatList = messageRepository.getChatListByGroupId(groupId)
            load(chatList.filterNotNull())
        }
    }

    fun initChatRoomNewWorkData(data: List<Conversation>, groupId: String) {
        viewModelScope.launch {
            messageRepository.initChatRoomNewWorkData(data, groupId)
        }
    }

    fun updateChatRoomReactionStatusMessage(message_id: String, reactionInfo: MutableList<ReactionInfo>) {
        viewModelScope.launch {
            messageRepository.updateChatRoomReactionStatusMessage(message_id, reactionInfo)
        }
    }

    fun updateConversationImageUrl(url: String, localPhotoPath: String, local_id: String, width: Int = 0, height: Int = 0, createTime: Long, progress: Int = 0, attachId: String = "") {
        viewModelScope.launch {
            // Omitted arguments reach the repository as their defaults: 0 for width, height and
            // progress, an empty attachId.
            messageRepository.updateConversationImageUrl(url, localPhotoPath, local_id, width, height, createTime, progress, attachId)
        }
    }

    fun updateChatRoomMessageContent(message_id: String = "", content: String, type: String, typeId: Int) {
        viewModelScope.launch {
            messageRepository.updateChatRoomMessageContent(message_id, content, type, typeId)
        }
    }

    fun updateReplyTypeId(msgId: String, replyTypeId: Int) {
        viewModelScope.launch {
            messageRepository.updateReplyTypeId(msgId, replyTypeId)
        }
    }

    fun updateConversationAnonymousRequestedProfile(roomId: String,sendUserId: String, anonymousRequestedProfile: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateConversationAnonymousRequestedProfile(roomId, sendUserId, anonymousRequestedProfile)
        }
    }

    fun deleteMessageAfterBlock(roomId: String = "-1") {
        viewModelScope.launch {
            // When no roomId is given, the default is forwarded as is.
            messageRepository.deleteMessageAfterBlock(roomId)
        }
    }

    fun chatRoomDeleteMessageAfterBlock(groupId: String, userId: String) {
        viewModelScope.launch {
            messageRepository.chatRoomDeleteMessageAfterBlock(groupId, userId)
        }
    }
}
