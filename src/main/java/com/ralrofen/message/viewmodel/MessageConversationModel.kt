/*
 * Keeps the message list of one chat room for the UI and forwards every edit of that room's
 * messages to MessageRepository. When the model is built, init subscribes to the repository's
 * LiveData for the room, turns each emission into ChatMessageViewEntity items through MessageUtil,
 * and pushes them into conversationMessageList. Every other method starts a coroutine on a private
 * scope that runs on the main dispatcher and calls one repository method. Reads hand their result
 * to a callback instead of LiveData, and that callback runs on the main thread. onCleared cancels
 * the shared job, so no launch started after that runs its body.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * roomId is used only in init, so each instance follows the single room it was built with.
 */
class MessageConversationModel(private val messageRepository: MessageRepository, roomId: String) :
    ViewModel() {

    //Kotlin 协程
    private val viewModelJob = Job()
    /**
     * As a member property, this scope takes precedence over the lifecycle library's
     * viewModelScope extension inside this class. Its lifetime therefore depends only on
     * viewModelJob, which is cancelled in onCleared.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    /**
     * The value stays null until the first mapped emission arrives, and the source only updates it
     * while the mediator has an active observer. Because it is a var, assigning a new mediator
     * would lose the source added in init.
     */
    var conversationMessageList = MediatorLiveData<List<ChatMessageViewEntity>>()

    //标记会话列表数据是否已开始加载
    var isInitGetConversationListData = MutableLiveData<Boolean>(false)

    init {
        // Judging by the filterNotNull below, the repository hands back lists whose elements may
        // be null.
        val sourceA = messageRepository.getConversationByRoomId(roomId)
        val dataStorePageList =
            sourceA.map {
                // Null rows are dropped before conversion. The mapping runs again on the main
                // thread for each new list from the database, so a room with many messages is
                // converted there in full every time.
                MessageUtil.messageRepositoryConvertToChatMessage(it.filterNotNull())
            }


        //添加数据源，列表变化的时候同步写入 conversationMessageList
        conversationMessageList.addSource(
            dataStorePageList, conversationMessageList::setValue
        )
        // setValue only works on the main thread, so the model has to be built on it.
        isInitGetConversationListData.value = true

    }


    override fun onCleared() {
        super.onCleared()
        // Coroutines that are still running get cancelled here. Any launch made after this point
        // is cancelled before its body starts, so later calls do nothing and their callbacks are
        // never called.
        viewModelJob.cancel()
    }

    /**
     * This is fire-and-forget: callers get no Job and no signal when the write is done.
     */
    fun insertConversationItemList(list: List<Conversation>) {
        viewModelScope.launch {
            messageRepository.insertConversationList(list)
        }
    }


    fun insertConversationItem(
        conversationItem: Conversation?
    ) {
        viewModelScope.launch {
            // A null item ends the coroutine at once, and the repository is never called.
            messageRepository.insertConversation(conversationItem ?: return@launch)
        }
    }

    fun updateConversationItemReadStatus(conversationItem: List<Conversation>) {
        viewModelScope.launch {
            messageRepository.updateConversationReadStatus(conversationItem)
        }
    }

    fun updateInviteUploadPhotoPhoto(conversationItem: List<Conversation>) {
        viewModelScope.launch {
            messageRepository.updateInviteUploadPhotoPhoto(conversationItem)
        }
    }


    fun updateMessageAccessPrivatePhotoStatus(conversationItem: List<Conversation>) {
        viewModelScope.launch {
            messageRepository.updateMessageAccessPrivatePhotoStatus(conversationItem)
        }
    }

    /**
     * When canAccessMyPrivate is left out, the repository gets 0.
     */
    fun updateRequestAccessPrivatePhotoStatus(roomId: String, canAccessMyPrivate: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateRequestAccessPrivatePhotoStatus(
                roomId,
                canAccessMyPrivate
            )
        }
    }

    /**
     * When realChat is left out, the repository gets 0.
     */
    fun updateMatchStatus(message_id: String, realChat: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateMatchStatus(
                message_id,
                realChat
            )
        }
    }

    /**
     * Fields left out go through as duration 0 and attachId "". createTime is required.
     */
    fun updateConversationAudioUrl(
        url: String,
        localPhotoPath: String,
        local_id: String,
        duration: Int = 0,
        createTime: Long,
        attachId: String = ""
    ) {
        viewModelScope.launch {
            messageRepository.updateConversationAudioUrl(
                url,
                localPhotoPath,
                local_id,
                duration,
                createTime,
                attachId
            )
        }
    }

    /**
     * width and height go through as 0 when left out.
     */
    fun updateConversationMessageStatus(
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
     * The returned Job lets the caller cancel the query. load receives the list without null rows,
     * which may be empty.
     */
    fun getChatListByRoomId(
        roomId: String,
        load: (List<Conversation>) -> Unit
    ): Job {
        return viewModelScope.launch {
            val lis = messageRepository.getConversationListByRoomId(roomId)
            load.invoke(lis.filterNotNull())
        }
    }

    /**
     * A null userId is queried as an empty string. If the repository finds no draft, load is not
     * called, and a null load is skipped as well.
     */
    fun getChatDraftByUserId(
        userId: String?,
        load: ((String) -> Unit)?
    ): Job {
        return viewModelScope.launch {
            val lis = messageRepository.getDraftByUserId(userId.orEmpty())
            lis?.let {
                load?.invoke(lis.draft)
            }
        }
    }

    /**
     * The roomId argument is passed to the message-id lookup. If nothing matches, load gets a new
     * default Conversation(), so it is called whether or not a row exists.
     */
    fun getConversationByMessageId(
        roomId: String,
        load: (Conversation) -> Unit
    ): Job {
        return viewModelScope.launch {
            var lis = messageRepository.getConversationByMessageId(roomId)
            if (lis == null) lis = Conversation()
            load.invoke(lis)
        }
    }

    /**
     * As in the method above, a missing row is replaced by Conversation(), and load is still
     * called.
     */
    fun getConversationByLocalId(
        localId: String,
        load: (Conversation) -> Unit
    ): Job {
        return viewModelScope.launch {
            var lis = messageRepository.getConversationByLocalId(localId)
            if (lis == null) lis = Conversation()
            load.invoke(lis)
        }
    }


    /**
     * message_id and roomId are "" when left out. type and typeId go to the repository unchanged.
     */
    fun updateMessageContent(
        message_id: String = "",
        content: String,
        roomId: String = "",
        type: String,
        typeId: Int
    ) {
        viewModelScope.launch {
            messageRepository.updateMessageContent(
                message_id,
                content,
                roomId,
                type,
                typeId
            )
        }
    }

    /**
     * The given reactionInfo list goes to the repository as it is, for the message in roomId.
     */
    fun updateReactionStatusMessage(
        message_id: String,
        roomId: String,
        reactionInfo: List<ReactionInfo>
    ) {
        viewModelScope.launch {
            messageRepository.updateReactionStatusMessage(
                message_id,
                roomId,
                reactionInfo
            )
        }
    }

    /**
     * Looks up the message by message_id. The overloads below use a local id instead.
     */
    fun updateVideoChatMessageContentByMessageId(
        message_id: String = "",
        content: String,
        videoStatus: Int,
        duration: String
    ) {
        viewModelScope.launch {
            messageRepository.updateVideoChatMessageContent(
                message_id,
                content,
                videoStatus,
                duration
            )
        }
    }

    /**
     * There are two overloads with this name. This five-argument form calls
     * updateVideoChatMessageByLocalId, while the three-argument form further down calls a
     * different repository method.
     */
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
                duration, localId
            )
        }
    }


    /**
     * Passes roomId and typeId on to the repository's deleteTipsMessage.
     */
    fun deleteTipMessage(
        roomId: String,
        typeId: Int
    ) {
        viewModelScope.launch {
            messageRepository.deleteTipsMessage(roomId, typeId)
        }
    }

    /**
     * load, if given, runs on the main thread after the repository's delete call has returned.
     */
    fun deleteMessageByLocalId(localId: String, roomId: String, load: (() -> Unit)? = null) {
        viewModelScope.launch {
            messageRepository.deleteMessageByLocalId(localId, roomId)
            load?.invoke()
        }

    }

    fun updateReportedImage(messageId: String) {
        viewModelScope.launch {
            messageRepository.updateReportedImage(messageId)
        }
    }

    fun updateCompanyInfo(messageId: String, companyInfoString: String) {
        viewModelScope.launch {
            messageRepository.updateCompanyInfo(messageId, companyInfoString)
        }
    }

    fun updateFailedImageUrl(messageId: String, imgHttpUrl: String) {
        viewModelScope.launch {
            messageRepository.updateFailedImageUrl(messageId, imgHttpUrl)
        }
    }

    /**
     * A null userId is sent to the repository as "".
     */
    fun cleanUpUnReadCount(userId: String?) {
        viewModelScope.launch {
            messageRepository.cleanUpUnReadCount(userId.orEmpty())
        }
    }

    /**
     * width, height and progress default to 0 and attachId to "". url, localPhotoPath, local_id
     * and createTime are required.
     */
    fun updateConversationImageUrl(
        url: String,
        localPhotoPath: String,
        local_id: String,
        width: Int = 0,
        height: Int = 0,
        createTime: Long,
        progress: Int = 0,
        attachId: String = ""
    ) {
        viewModelScope.launch {
            messageRepository.updateConversationImageUrl(
                url,
                localPhotoPath,
                local_id,
                width,
                height,
                createTime,
                progress,
                attachId
            )
        }
    }

    /**
     * A null userId becomes "", and sentMessageStatus defaults to 0.
     */
    fun updateSentMessageStatus(userId: String?, sentMessageStatus: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateSentMessageStatus(
                userId.orEmpty(),
                sentMessageStatus
            )
        }
    }

    /**
     * This three-argument overload calls updateVideoChatMessageContentByLocalId, not the method
     * used by the five-argument form above.
     */
    fun updateVideoChatMessageContentByLocalId(
        message_id: String = "",
        content: String,
        local_id: String
    ) {
        viewModelScope.launch {
            messageRepository.updateVideoChatMessageContentByLocalId(
                message_id,
                content,
                local_id
            )
        }
    }

    /**
     * Stores the read time reported for the other side. The next method stores this user's own
     * read time.
     */
    fun updateBoltMessageOp(messageId: String, oppositeReadTime: Long) {
        viewModelScope.launch {
            messageRepository.updateBoltMessageOp(
                messageId,
                oppositeReadTime
            )
        }
    }

    fun updateBoltMessageSelf(messageId: String, selfReadTime: Long) {
        viewModelScope.launch {
            messageRepository.updateBoltMessageSelf(
                messageId,
                selfReadTime
            )
        }
    }

    fun updateReplyTypeId(msgId: String, replyTypeId: Int) {
        viewModelScope.launch {
            messageRepository.updateReplyTypeId(msgId, replyTypeId)
        }
    }

    /**
     * Passes the Boolean straight on for the message msgId.
     */
    fun updateEnableAccessRequest(msgId: String, enableAccessRequest: Boolean) {
        viewModelScope.launch {
            messageRepository.updateEnableAccessRequest(msgId, enableAccessRequest)
        }
    }


    /**
     * When status is left out, the repository gets 0.
     */
    fun updateDetectedStatus(message_id: String, status: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateDetectedStatus(message_id, status)
        }
    }

    /**
     * When time is left out, the repository gets 0L.
     */
    fun updateVoicePlayStatus(message_id: String, time: Long = 0L) {
        viewModelScope.launch {
            messageRepository.updateVoicePlayStatus(message_id, time)
        }
    }

    /**
     * canWink defaults to 0 and is applied to whatever roomIds is passed.
     */
    fun updateConversationCanWinkByRoomId(roomIds: String, canWink: Int = 0) {
        viewModelScope.launch {
            messageRepository.updateConversationCanWinkByRoomId(roomIds, canWink)
        }
    }

    /**
     * The arguments come in the order showChatThemeTime, roomId, the same order the repository
     * call uses. Both have defaults, so a call with no arguments sends 0 and "-1".
     */
    fun updateChatThemTimeBgByRoomId(showChatThemeTime: Int = 0, roomId: String = "-1") {
        viewModelScope.launch {
            messageRepository.updateChatThemByRoomId(showChatThemeTime, roomId)
        }
    }
}
