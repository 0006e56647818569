package com.ralrofen.message.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.entity.MessageReplyCacheEntity
import com.ralrofen.message.fragment.merge.ChatFragmentMerge
import com.ralrofen.message.fragment.merge.IChatFragmentMerge
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import com.ralrofen.message.viewmodel.MessageConversationModel
import com.ralrofen.message.viewmodel.MessageConversationModelFactory
import kotlinx.coroutines.launch
import ok.WsManager
import ok.listener.WsStatusListener
import java.io.File

/**
 * The chat with one user: the history of the pair's room, the messages that come over the chat
 * socket, and the text box that sends. The rows, their clicks and long presses are the merge
 * helpers' (ChatFragmentMerge); this fragment holds the state they read.
 */
class ChatFragment : BaseFragment(), IChatFragmentMerge {

    companion object {
        fun newInstance(openFromPage: String) = ChatFragment().apply {
            arguments = Bundle().apply { putString("chat_user_open_from", openFromPage) }
        }
    }

    override val layoutResId: Int = R.layout.fragment_chat

    private val chatUsersListViewModel by activityViewModels<ChatUsersListViewModel>()
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val etInput: EditText by bind(R.id.etInput)
    override val layoutInput: View by bind(R.id.llInput)

    private lateinit var chatUser: ChatUsersListEntity
    private lateinit var adapter: ConversationProviderMultiAdapter
    private val messages = ArrayList<ChatMessageViewEntity>()
    private var historyLoading = false
    private var page = 1
    private var replyMessage: MessageReplyCacheEntity? = null
    private lateinit var rootLinearView: View
    private lateinit var rootLinearReactionView: View

    private var freeTipPending = true

    private val conversationModel: MessageConversationModel by lazy {
        ViewModelProvider(this, MessageConversationModelFactory(MessageRepository.getInstance(), chatUser.roomId))
            .get(MessageConversationModel::class.java)
    }

    private val wsListener = object : WsStatusListener() {
        override fun <T> onMessage(text: String?, data: T) {
            val message = data as? CommonMessageResponseEntity ?: return
            // Only the pair's own room: messages from this user, or mine to this user.
            if (message.groupId.isNotEmpty() || message.type != MessageTypeEnum.SAY.value) return
            if (message.fromUid != chatUser.userId && message.toUid != chatUser.userId) return
            val entity = ChatMessageViewEntity(webSocketData = message)
            messages.add(0, entity)
            adapter.addData(0, entity)
            rvList.scrollToPosition(0)
        }
    }

    override fun initView(root: View) {
        chatUser = chatUsersListViewModel.chatUsersListItem.value ?: ChatUsersListEntity()
        rootLinearView = UIHelper.inflate(requireContext(), R.layout.simple_linear_bubble)
        rootLinearReactionView = UIHelper.inflate(requireContext(), R.layout.simple_linear_bubble_reaction)
        adapter = ChatFragmentMerge(this).getAdapter()
        rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        rvList.adapter = adapter
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The list is reversed: reaching its end is reaching the oldest message loaded.
                if (!recyclerView.canScrollVertically(-1)) loadHistory()
            }
        })
        findViewById<View>(R.id.btnSend).click { sendText(etInput.text.toString().trim()) }
        WsManager.getDefault()?.setWsStatusListener(wsListener)
        loadHistory()
    }

    override fun onDestroyView() {
        WsManager.getDefault()?.removeListener(wsListener)
        super.onDestroyView()
    }

    /** Loads the next page of the pair's history, older than what is shown. */
    private fun loadHistory() {
        if (historyLoading) return
        historyLoading = true
        ChatApiService.chat_api.historyMessages(mapOf("profId" to chatUser.userId, "page" to page, "offset" to 20))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                if (it.isNotEmpty()) {
                    page++
                    messages.addAll(it)
                    adapter.addData(it)
                }
            }, onComplete = { historyLoading = false }))
    }

    private fun sendText(text: String) {
        if (text.isEmpty()) return
        val reply = replyMessage
        val bean = SendMessageEntity(
            type = MessageTypeEnum.SAY.value,
            to = chatUser.userId,
            message = text,
            typeId = if (reply == null) MessageTypeIdEnum.TEXT.value else MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value,
            localId = System.currentTimeMillis().toString(),
            roomId = chatUser.roomId,
            reply_to = reply?.messageId ?: "",
            reply_content = reply?.content ?: "",
            reply_type = reply?.messageType?.toIntOrNull() ?: 0
        )
        sendMessage(bean)
        etInput.setText("")
        replyMessage = null
    }

    fun hideBottomView() {
        hiddenInputMethod(etInput)
    }

    /** Keeps what is typed and not sent as the conversation's draft. */
    fun saveTextDraft() {
        val draft = etInput.text.toString()
        lifecycleScope.launch {
            MessageRepository.getInstance().updateDraft(chatUser.userId, System.currentTimeMillis(), chatUser.lastMessageCreated, draft)
        }
    }

    /** After the user unblocks this user the chat can send again. */
    fun unBlockAction() {
        chatUser.status = 1
    }

    override fun getFragment(): Fragment = this

    override fun getViews(): List<View> = listOf(rvList, etInput, layoutInput, rootLinearView, rootLinearReactionView)

    override fun getViewModel(): MessageConversationModel = conversationModel

    override fun getUser(): UserEntity = JsonUtil.fromJson(JsonUtil.toJson(chatUser), UserEntity::class.java)

    override fun getExtraUserData(): ChatUsersListEntity = chatUser

    override fun getChatDataList(): ArrayList<ChatMessageViewEntity> = messages

    override fun isRequesting(): Boolean = historyLoading

    /** Statuses 3, 4 and 5 are users who are gone; -1 is one whose state did not load. */
    override fun getCanChat(): Boolean = !getCurrentUserError()

    override fun getCurrentUserError(): Boolean = chatUser.status == -1 || getCurrentUserUnAvailable()

    override fun getCurrentUserUnAvailable(): Boolean = chatUser.status in 3..5

    /** Video calls are offered when the app has video chat. */
    override fun getMTrtcImageEnable(): Boolean = boolean(com.ralrofen.common.R.bool.need_video_chat)

    override fun getAddCanMessageForFreeTip(): Boolean = freeTipPending

    override fun setAddCanMessageForFreeTip(add: Boolean) {
        freeTipPending = add
    }

    private fun messagesOfType(typeId: Int) = messages.filter {
        (it.webSocketData?.typeId ?: it.messageType) == typeId
    }

    override fun getPhotoBrowserList(): List<PhotoEntity> =
        messagesOfType(MessageTypeIdEnum.IMAGE.value).map { PhotoEntity(url = it.webSocketData?.url ?: it.url) }

    override fun getPhotoBrowserDataSource(): List<String> =
        messagesOfType(MessageTypeIdEnum.IMAGE.value).map { it.webSocketData?.messageId ?: it.historyId }

    override fun getPhotoStickerList(): List<PhotoEntity> =
        messagesOfType(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value).map { PhotoEntity(url = it.webSocketData?.url ?: it.url) }

    override fun getPhotoStickerDataSource(): List<String> =
        messagesOfType(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value).map { it.webSocketData?.messageId ?: it.historyId }

    override fun sendMessage(bean: SendMessageEntity) {
        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(bean))
    }

    override fun sendReplyMessage(reply: MessageReplyCacheEntity) {
        replyMessage = reply
    }

    override fun replyMessageAction() {
        etInput.requestFocus()
    }

    override fun compressorAndSendImage(path: String?, localId: String, localPhotoPath: String?) {
        sendMessage(SendMessageEntity(type = MessageTypeEnum.SAY.value, to = chatUser.userId, typeId = MessageTypeIdEnum.IMAGE.value,
            localId = localId, localPhotoPath = localPhotoPath ?: "", url = path ?: "", roomId = chatUser.roomId, resend = 1))
    }

    override fun sendAudioFile(file: File, duration: Int, localId: String) {
        sendMessage(SendMessageEntity(type = MessageTypeEnum.SAY.value, to = chatUser.userId, typeId = MessageTypeIdEnum.VOICE.value,
            localId = localId, localPhotoPath = file.path, duration = duration, roomId = chatUser.roomId, resend = 1))
    }

    override fun goToUpgrade() {
        goUpgrade(from = "chat")
    }

    override fun startTRTCCall() {
        AgoraVideoProvider.instance.service?.startCall(chatUser.userId, chatUser.roomId)
    }

    override fun unHide() {
        unHideProfileWithLoading {}
    }

    /** Shows my hidden profile to this user again, then runs [onUnHidden]. */
    override fun unHideProfileWithLoading(onUnHidden: () -> Unit) {
        ApiService.api.unHideProfileFromSearch(chatUser.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onSuccess = { if (it.result) onUnHidden() }))
    }
}
