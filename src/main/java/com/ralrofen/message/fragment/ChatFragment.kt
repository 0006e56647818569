package com.ralrofen.message.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.TentorGifXInfo
import com.ralrofen.common.event.CancelChatBackgroundEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.event.TakePhotoSendImmediatelyEvent
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompMessage
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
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
import com.ralrofen.message.viewmodel.SendMessageImageModel
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ok.WsManager
import ok.listener.WsStatusListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * The chat with one user: the history of the pair's room, the messages that come over the chat
 * socket, and the text box that sends. The rows, their clicks and long presses are the merge
 * helpers' (ChatFragmentMerge); this fragment holds the state they read. Under the input it hosts
 * the sticker panel (with its GIF pages) and the "more" panel (gallery, chat theme) as child
 * fragments, and sends what they pick.
 */
class ChatFragment : BaseFragment(), IChatFragmentMerge {

    companion object {
        private const val TAG_STICKER = "chat_panel_sticker"
        private const val TAG_MORE = "chat_panel_more"
        private const val TAG_GALLERY = "chat_panel_gallery"

        fun newInstance(openFromPage: String) = ChatFragment().apply {
            arguments = Bundle().apply { putString("chat_user_open_from", openFromPage) }
        }
    }

    override val layoutResId: Int = R.layout.fragment_chat

    private val chatUsersListViewModel by activityViewModels<ChatUsersListViewModel>()
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val etInput: EditText by bind(R.id.etInput)
    override val layoutInput: View by bind(R.id.llInput)
    private val tvName: TextView by bind(R.id.tv_title_name)
    private val flPanel: View by bind(R.id.frame_layout)
    private val imgChatBackground: ImageView by bind(R.id.imgChatBackground)
    /** What the sticker panel and its GIF pages pick; they find it on their parent, this chat. */
    private val sendMessageStickerModel: SendMessageStickerModel by viewModels()
    /** What the gallery panel picks; the gallery shares it through the activity. */
    private val sendMessageImageModel: SendMessageImageModel by activityViewModels()

    private lateinit var chatUser: ChatUsersListEntity
    private lateinit var merge: ChatFragmentMerge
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
            // Only the pair's own room: messages from this user, or mine to this user, and this user's unsends and reactions.
            if (message.groupId.isNotEmpty() || message.fromUid != chatUser.userId && message.toUid != chatUser.userId) return
            when (message.type) {
                MessageTypeEnum.RECALL.value -> return merge.showRecalled(message.messageId)
                MessageTypeEnum.REACTION.value -> return merge.showReaction(message.messageId, message.typeId, message.status != 2)
                // A call's signals (call_status) are the call kit's, not rows of the chat.
                MessageTypeEnum.SAY.value -> if (message.callStatus != -1) return
                else -> return
            }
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
        merge = ChatFragmentMerge(this)
        adapter = merge.getAdapter()
        rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        rvList.adapter = adapter
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The list is reversed: reaching its end is reaching the oldest message loaded.
                if (!recyclerView.canScrollVertically(-1)) loadHistory()
            }
        })
        tvName.text = chatUser.username
        showWallpaper()
        findViewById<View>(R.id.back).click { requireActivity().onBackPressed() }
        findViewById<View>(R.id.img_trtc).apply { visible(getMTrtcImageEnable()) }.click { merge.startCall() }
        findViewById<View>(R.id.btnSend).click {
            val picked = sendMessageImageModel.galleryListItem.value.orEmpty()
            if (flPanel.visibility == View.VISIBLE && picked.isNotEmpty()) sendPickedImages() else sendText(etInput.text.toString().trim())
        }
        findViewById<View>(R.id.img_send_sticker).click {
            showPanel(TAG_STICKER) {
                MessageStickerFragment().apply {
                    arguments = bundleOf(CompMessage.MessageTab.CHAT_ROOM_NEED_CUSTOM_STICKER to true)
                    setChatBottomView(this@ChatFragment.layoutInput)
                }
            }
        }
        findViewById<View>(R.id.img_chat_more).click { showPanel(TAG_MORE) { ChatMorePanelFragment() } }
        observePanels()
        EventBusHelper.register(this)
        WsManager.getDefault()?.setWsStatusListener(wsListener)
        loadHistory()
    }

    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        WsManager.getDefault()?.removeListener(wsListener)
        super.onDestroyView()
    }

    /** Shows the panel [tag] under the input, made once as a child of the chat; tapped again, the panel closes. */
    private fun showPanel(tag: String, make: () -> Fragment) {
        hiddenInputMethod(etInput)
        val panels = listOf(TAG_STICKER, TAG_MORE, TAG_GALLERY).mapNotNull { childFragmentManager.findFragmentByTag(it) }
        val current = panels.firstOrNull { !it.isHidden }
        if (flPanel.visibility == View.VISIBLE && current?.tag == tag) {
            flPanel.gone()
            return
        }
        childFragmentManager.beginTransaction().apply {
            panels.forEach { hide(it) }
            childFragmentManager.findFragmentByTag(tag)?.let { show(it) } ?: add(R.id.frame_layout, make(), tag)
        }.commitNowAllowingStateLoss()
        flPanel.visible()
    }

    /** Sends each pick of the sticker panel's pages to this user. */
    private fun observePanels() {
        sendMessageStickerModel.stickerJson.observe(viewLifecycleOwner) { sendSticker(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, it.id) }
        sendMessageStickerModel.stickerIcon.observe(viewLifecycleOwner) { sendSticker(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value, it.id) }
        sendMessageStickerModel.stickerCustom.observe(viewLifecycleOwner) {
            sendSticker(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value, "", attachId = it.attachId, url = it.url)
        }
        // A GIF goes as a sticker shown from its address, marked as Tenor's in x_info.
        sendMessageStickerModel.tenorGif.observe(viewLifecycleOwner) {
            sendSticker(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value, "", url = it.media_formats.gif.url, xInfo = TentorGifXInfo(1).toString())
        }
        sendMessageStickerModel.premiumWinkJson.observe(viewLifecycleOwner) {
            sendSticker(MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK.value, it.displayName, xInfo = JsonUtil.toJson(it))
        }
    }

    private fun sendSticker(typeId: Int, message: String, attachId: String = "", url: String = "", xInfo: String = "") {
        sendMessage(SendMessageEntity(type = MessageTypeEnum.SAY.value, to = chatUser.userId, message = message, typeId = typeId,
            attachId = attachId, url = url, x_info = xInfo, localId = System.currentTimeMillis().toString(), roomId = chatUser.roomId))
    }

    /** The "more" panel's items: the gallery opens in the panel, the theme item opens the theme choice. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMorePanelItemClick(event: MorePanelItemClickEvent) {
        when (event.eventType) {
            ChatMorePanelFragment.type_gallery -> showPanel(TAG_GALLERY) { MessageGalleryFragment().apply { arguments = bundleOf("support_mutable" to true) } }
            ChatMorePanelFragment.type_chat_theme -> go(CompMessage.MessageChatSelectTheme.PATH, requireActivity()) {
                withString(CompMessage.MessageTab.CHAT_USER_ID, chatUser.userId)
                // The theme pages open on the conversation's wallpaper.
                withString(CompMessage.MessageTab.CHAT_USER_NAME_BACKGROUND_ATTACH_ID, chatUser.backgroundAttachId)
            }
        }
    }

    /** The wallpaper the theme pages set on this conversation, or took off it: shown, and kept with the conversation. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatBackgroundSet(event: SetChatBackgroundEvent) = setWallpaper(event.themeData.attachId, event.themeData.url)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatBackgroundCancel(event: CancelChatBackgroundEvent) = setWallpaper("", "")

    private fun setWallpaper(attachId: String, url: String) {
        chatUser.backgroundAttachId = attachId
        chatUser.backgroundUrl = url
        showWallpaper()
        lifecycleScope.launch { MessageRepository.getInstance().updateChatThemeData(chatUser.userId, url, attachId) }
    }

    /** Shows the conversation's wallpaper behind the messages (none: the plain page). */
    private fun showWallpaper() = imgChatBackground.load(chatUser.backgroundUrl.ifEmpty { null }, lifecycleOwner = this)

    /** A photo just taken in the gallery panel goes at once. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTakePhotoSend(event: TakePhotoSendImmediatelyEvent) {
        event.galleryModels.forEach { sendImage(it.truePath ?: it.path) }
        (childFragmentManager.findFragmentByTag(TAG_GALLERY) as? MessageGalleryFragment)?.clearSelectPhoto()
    }

    /** Sends the photos picked in the gallery panel, one message each, and clears the pick. */
    private fun sendPickedImages() {
        sendMessageImageModel.galleryListItem.value.orEmpty().forEach { sendImage(it.truePath ?: it.path) }
        (childFragmentManager.findFragmentByTag(TAG_GALLERY) as? MessageGalleryFragment)?.clearSelectPhoto()
        sendMessageImageModel.select(emptyList())
    }

    private fun sendImage(path: String?) {
        if (path.isNullOrEmpty()) return
        compressorAndSendImage(path, System.currentTimeMillis().toString() + path.hashCode(), path)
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

    /** Closes the keyboard and the panel under the input. */
    fun hideBottomView() {
        hiddenInputMethod(etInput)
        flPanel.gone()
    }

    /** As the chat is left: keeps what is typed and not sent as the conversation's draft, and what came while it was open counts as read. */
    fun saveTextDraft() {
        conversationModel.cleanUpUnReadCount(chatUser.userId)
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

    /** Uploads the photo at [path], then sends it to this user by the address the upload gives. */
    override fun compressorAndSendImage(path: String?, localId: String, localPhotoPath: String?) {
        val file = File(path ?: return)
        val part = MultipartBody.Part.createFormData("file", "IMG_$localId", file.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
        ApiService.api.uploadFile(mutableListOf(part))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                it.firstOrNull()?.let { photo ->
                    sendMessage(SendMessageEntity(type = MessageTypeEnum.SAY.value, to = chatUser.userId, typeId = MessageTypeIdEnum.IMAGE.value,
                        localId = localId, localPhotoPath = localPhotoPath ?: "", attachId = photo.attachId, url = photo.url, roomId = chatUser.roomId))
                }
            }))
    }

    override fun sendAudioFile(file: File, duration: Int, localId: String) {
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
        ApiService.api.uploadFile(mutableListOf(part))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                it.firstOrNull()?.let { audio ->
                    sendMessage(SendMessageEntity(type = MessageTypeEnum.SAY.value, to = chatUser.userId, typeId = MessageTypeIdEnum.VOICE.value,
                        localId = localId, localPhotoPath = file.path, duration = duration, attachId = audio.attachId, url = audio.url,
                        roomId = chatUser.roomId, resend = 1))
                }
            }))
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
