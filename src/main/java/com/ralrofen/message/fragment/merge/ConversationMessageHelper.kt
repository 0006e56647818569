/*
 * Handles the per-message actions of a chat screen: long-press popups for copy, unsend and reply,
 * emoji reactions, the other user's reactions and recalls, video call start, resending failed
 * messages and stamping bolt messages. A row in dataList holds either history fields or a live
 * webSocketData frame, and each handler reads the frame first and falls back to the row's own
 * fields. Every change goes out up to three ways: the local store through viewModel, a JSON frame
 * through the WsManager socket, and a refresh of the recycler adapter. recallOrCopyMessage chooses
 * which popup opens, and the popup callbacks lead to sendRecallMessage or sendReactionMessage.
 * Reaction lists are changed in place, so the store, the socket frame's sender and the adapter all
 * see the same list object the row holds.
 */
package com.ralrofen.message.fragment.merge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.entity.MessageReplyCacheEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReactionSendEntity
import com.ralrofen.message.fragment.ChatPopUtils
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.recall.MsgRecallEditHelper
import java.io.File
import java.util.UUID
import ok.WsManager

/**
 * Uses shared chat state it does not declare itself (dataList, views, viewModel, chatMerge,
 * extraUserData, context, userEntity, lifecycleOwner), so it must be built with a handler whose
 * chat screen is already set up.
 */
class ConversationMessageHelper(handlerImpl: ChatFragmentHandlerImpl) :
    BaseConversationHelper(handlerImpl) {
    /**
     * Scans the list in order and returns the reacted flag of the first entry whose type, turned
     * into text, equals reactionTypeId; an empty list or no match gives 0. Example: entries [type
     * 3 reacted 1] and id "3" give 1, and id "5" gives 0.
     */
    private fun getReactionStatus(reactionInfo: List<ReactionInfo>, reactionTypeId: String): Int {
        if (reactionInfo.isNotEmpty()) {
            for (reaction in reactionInfo) {
                if (reaction.type.toString() == reactionTypeId) {
                    return reaction.reacted
                }
            }
        }
        return 0
    }

    private fun sendReactionMessage(
        msgId: String,
        roomId: String,
        reactionTypeId: Int = 0,
        reactionStatus: Int = 0,
        reactionInfo: MutableList<ReactionInfo>
    ) {
        // Toggles the current state: a reacted flag of 1 becomes status 2 (cancel), and any other
        // value, 0 included, becomes status 1 (submit).
        val status = if (reactionStatus == 1) 2 else 1
        // The frame is built before the list changes and takes its room id from extraUserData, not
        // from the roomId argument; with no extraUserData that id becomes the text "null".
        val reactionSendEntity = ReactionSendEntity(
            type = MessageTypeEnum.REACTION.value,
            typeId = reactionTypeId,
            status = status,
            userId = UserManager.getInstance().user?.userId ?: "",
            userName = UserManager.getInstance().user?.username ?: "",
            toUid = extraUserData?.userId ?: "",
            messageId = msgId,
            roomId = extraUserData?.roomId.toString()
        )
        // update UI
        if (status == 2) { // cancel action
            // Only the first entry of this type is removed, and the loop must break at once,
            // because iterating further over a list just changed inside a for-each throws
            // ConcurrentModificationException.
            for (it in reactionInfo) {
                if (it.type == reactionTypeId) {
                    reactionInfo.remove(it)
                    break
                }
            }
        } else { // submit action
            // A submit adds a fresh entry marked as reacted by this user; this branch is reached
            // only when the lookup did not find reacted = 1 for this type.
            reactionInfo.add(
                ReactionInfo(
                    reacted = 1,
                    visibility = 1,
                    type = reactionTypeId
                )
            )
        }
        // The store is written before the frame is sent; the full adapter refresh comes last
        // because the list was changed in place and no single row position is known here.
        viewModel.updateReactionStatusMessage(msgId, roomId, reactionInfo)
        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(reactionSendEntity))
        views.rvList.adapter?.notifyDataSetChanged()
    }

    /**
     * Matches on the live frame's messageId when the row has one, otherwise on historyId; returns
     * -1 when no row matches.
     */
    private fun rowOf(messageId: String) = dataList.indexOfFirst { (it.webSocketData?.messageId ?: it.historyId) == messageId }

    /** The other user's reaction of [type] on the message [messageId], put on ([add]) or taken back. */
    fun showReaction(messageId: String, type: Int, add: Boolean) {
        // getOrNull turns the -1 of an unknown id into null, so reactions for rows not on screen
        // are dropped silently.
        val row = dataList.getOrNull(rowOf(messageId)) ?: return
        val reactions = row.webSocketData?.reactionInfo ?: row.reactionInfo
        // An added entry has cnt = 1 and no reacted flag, so it counts as the other user's
        // reaction; a removal takes out the first entry of that type, whichever flag it carries.
        if (add) reactions.add(ReactionInfo(cnt = 1, visibility = 1, type = type)) else reactions.firstOrNull { it.type == type }?.let { reactions.remove(it) }
        views.rvList.adapter?.notifyDataSetChanged()
    }

    /** Shows the message [messageId] as unsent: its row is replaced by a recall row (the recall-edit helper keeps the original). */
    fun showRecalled(messageId: String) {
        // An id with no row ends the call before anything is touched.
        val index = rowOf(messageId).takeIf { it >= 0 } ?: return
        val row = dataList[index]
        val recall = MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
        // The row is replaced by a copy rather than changed, and both messageType and the frame's
        // typeId become the recall type, so either read path (frame or history) sees the recall.
        dataList[index] = row.copy(messageType = recall, webSocketData = row.webSocketData?.copy(typeId = recall))
        val adapter = views.rvList.adapter as ConversationProviderMultiAdapter
        // The adapter's position is found by identity (===) against the row object from before the
        // copy, so a different row with equal fields cannot be picked.
        adapter.setData(adapter.data.indexOfFirst { it === row }, dataList[index])
    }

    /**
     * A video call to this user (a call row's tap, the chat's call image). Calls start only when
     * mTrtcImageEnable is set. Non-gold users go to upgrade. A hidden profile is unhidden first and
     * the call starts in its callback. With no current user, neither check matches and the call
     * starts directly.
     */
    fun startCall() {
        if (chatMerge.mTrtcImageEnable) {
            if (UserManager.instance.user?.isGold == false) {
                goUpgrade("PAYMENT_BANNER_INDEX_VIDEO")
            } else if (UserManager.instance.user?.isHideProfileForUser(userEntity) == true) {
                chatMerge.unHideProfileWithLoading {
                    chatMerge.startTRTCCall()
                }
            } else {
                chatMerge.startTRTCCall()
            }
        }
    }

    /**
     * Decides which popup a long-pressed row opens. The type must be text, voice, reply, image,
     * auto-reply or a sticker; auto-replies count only when sent by the current user. Own messages
     * get the recall popup; other users' stickers get no popup; other users' other messages get
     * the reaction popup, unless reactions are turned off (then the recall popup with only copy).
     */
    fun recallOrCopyMessage(
        dataList: ArrayList<ChatMessageViewEntity>,
        position: Int,
        view: View
    ) {
        // Guards only the empty list; a position outside the list still throws.
        if (dataList.isEmpty()) return
        val item = dataList[position]
        if (item.webSocketData == null) {
            // The three sticker kinds; they pass the type filter below but never open a popup when
            // another user sent them.
            val isPlug =
                item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value
                        || item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value
                        || item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value
            val isReply =
                item.messageType == MessageTypeIdEnum.TEXT.value
                        || item.messageType == MessageTypeIdEnum.VOICE.value
                        || item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value
                        || item.messageType == MessageTypeIdEnum.IMAGE.value
                        || item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value
                        || isPlug
            if (!isReply) return
            // An auto-reply sent by the other user is ignored.
            if (item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value) {
                if (!isSender(item.sender.profile.userId)) return
            }
            // 自己发送的
            if (item.sender.profile.userId == UserManager.getInstance().user?.userId) { // 自己
                // In this branch the sender equals the current user, so the showRecall argument
                // evaluates to true and unsend is offered.
                showRecallPopupWindow(
                    item.message, view, item.historyId,
                    item.messageType.toString(), item.created, item.sender.profile.userId
                            == UserManager.getInstance().user?.userId, item
                )
            } else if (isPlug) {
                val des =
                    if (item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value) {
                        ChatStickerHelper.getIconDescription(item.message)
                    } else if (item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
                        ChatStickerHelper.getJsonEmojiDescription(item.message)
                    } else {
                        ""
                    }
                if (des.isNullOrEmpty()) {
                }
            } else {
                // When the bool resource turns reactions off, or the chat is a support or team
                // channel, the other user's message gets the recall popup; showRecall is false
                // there, so at most copy is offered.
                if (!boolean(R.bool.need_msg_reaction) || extraUserData?.isSupport() == true || extraUserData?.isTeamChannel() == true) {
                    showRecallPopupWindow(
                        item.message, view, item.historyId,
                        item.messageType.toString(), item.created, item.sender.profile.userId
                                == UserManager.getInstance().user?.userId, item
                    )
                } else {
                    // Rows with detectedStatus 1 open no popup, and neither do images whose url is
                    // still blank.
                    if (item.detectedStatus == 1) return
                    if (item.messageType == MessageTypeIdEnum.IMAGE.value && item.url.isBlank()) return
                    showReactionPopupWindow(
                        item.message, view, item.historyId,
                        item.messageType.toString(), item.url, item.created, item.sender.profile.userId
                                == UserManager.getInstance().user?.userId, item.roomId,
                        item.reactionInfo, item.duration, item
                    )
                }
            }
        } else {
            // The same decision as above, read from the live frame; the frame uses messageId,
            // content and time where the history row uses historyId, message and created.
            val isPlug =
                item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value
                        || item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value
                        || item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value
            val isReply =
                item.webSocketData!!.typeId == MessageTypeIdEnum.TEXT.value
                        || item.webSocketData!!.typeId == MessageTypeIdEnum.VOICE.value
                        || item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value
                        || item.webSocketData!!.typeId == MessageTypeIdEnum.IMAGE.value
                        || item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value
                        || isPlug
            if (!isReply) return
            if (item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value) {
                if (!isSender(item.webSocketData!!.fromUid)) return
            }
            // Only images are held back while still SENDING; a text row that is still sending can
            // open its popup.
            if (item.webSocketData!!.typeId == MessageTypeIdEnum.IMAGE.value) {
                if (item.webSocketData?.messageStatus == MessageStatusEnum.SENDING.value) { // 图片发送中
                    return
                }
            }
            if (item.webSocketData!!.fromUid == UserManager.getInstance().user?.userId) {
                showRecallPopupWindow(
                    item.webSocketData!!.content,
                    view,
                    item.webSocketData!!.messageId,
                    item.webSocketData!!.typeId.toString(),
                    item.webSocketData!!.time,
                    item.webSocketData!!.fromUid == UserManager.getInstance().user?.userId,
                    item
                )
            } else if (isPlug) {
                val des =
                    if (item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value) {
                        ChatStickerHelper.getIconDescription(item.webSocketData?.message)
                    } else if (item.webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
                        ChatStickerHelper.getJsonEmojiDescription(item.webSocketData?.message)
                    } else {
                        ""
                    }
                if (des.isNullOrEmpty()) {
                }
            } else {
                // Here only the bool resource is checked; the support and team channel checks of
                // the history branch do not take part for live rows.
                if (!boolean(R.bool.need_msg_reaction)) {
                    showRecallPopupWindow(
                        item.webSocketData!!.content,
                        view,
                        item.webSocketData!!.messageId,
                        item.webSocketData!!.typeId.toString(),
                        item.webSocketData!!.time,
                        item.webSocketData!!.fromUid == UserManager.getInstance().user?.userId,
                        item
                    )
                } else {
                    if (item.webSocketData!!.detectedStatus == 1) return
                    if (item.webSocketData!!.typeId == MessageTypeIdEnum.IMAGE.value && item.webSocketData!!.url.isBlank()) return
                    showReactionPopupWindow(
                        item.webSocketData!!.content,
                        view,
                        item.webSocketData!!.messageId,
                        item.webSocketData!!.typeId.toString(),
                        item.webSocketData!!.url,
                        item.webSocketData!!.time,
                        item.webSocketData!!.fromUid == UserManager.getInstance().user?.userId,
                        item.webSocketData!!.roomId,
                        item.webSocketData!!.reactionInfo,
                        item.webSocketData!!.duration,
                        item
                    )
                }
            }
        }
    }


    /**
     * With no current user the left side is null, so this returns true only when fromUid is also
     * null.
     */
    private fun isSender(fromUid: String?): Boolean {
        return UserManager.getInstance().user?.userId == fromUid
    }

    /**
     * Opens the copy and recall menu over the long-pressed view. Copy is enabled only for text,
     * reply and auto-reply types (compared as text, since callers pass typeId.toString()).
     */
    private fun showRecallPopupWindow(
        content: String,
        view: View,
        messageId: String,
        messageType: String,
        created: Long,
        showRecall: Boolean = true,
        item: ChatMessageViewEntity
    ) {
        // Nothing opens for a row without an id or while the input layout is hidden.
        if (messageId.isEmpty() || views.layoutInput.visibility != View.VISIBLE) return
        ChatPopUtils.getInstance().showCopyOrRecall(
            view,
            views.rvList,
            views.rootLinearView,
            (messageType == MessageTypeIdEnum.TEXT.value.toString()
                    || messageType == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value.toString()
                    || messageType == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value.toString()),
            showRecall
        ) {
            // The menu callback switches on the tapped view's id: copy puts the content on the
            // clipboard as plain text labelled "copy message", and recall goes through the confirm
            // dialog.
            when (it.id) {
                com.ralrofen.message.R.id.copy -> {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val mClipData = ClipData.newPlainText("copy message", content)
                    cm.setPrimaryClip(mClipData)
                }

                com.ralrofen.message.R.id.recall -> sendRecallMessage(messageId, created, item)
            }
        }
    }

    /**
     * Runs only after the user confirms the dialog. The local row is first rewritten to the recall
     * text, then the recall frame is sent, then the item is registered as an editable recall and the
     * chat's row shows the recall, and finally the room is reloaded to re-check the free-message tip flag. time keeps the original
     * created value, and localId is a fresh "android-" plus a random UUID.
     */
    private fun sendRecallMessage(messageId: String, created: Long, item: ChatMessageViewEntity) {
        CustomAlertDialog(
            context,
            content = string(com.ralrofen.message.R.string.chat_unsend_tips),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = "UNSEND",
            canceledOutSide = false,
            leftAction = {},
            rightAction = {
                val reactionSendEntity = CommonMessageResponseEntity(
                    type = MessageTypeEnum.RECALL.value,
                    typeId = MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value,
                    fromUid = UserManager.getInstance().user?.userId ?: "",
                    toUid = extraUserData?.userId ?: "",
                    content = string(com.ralrofen.message.R.string.sender_recall),
                    time = created,
                    messageId = messageId,
                    roomId = extraUserData?.roomId.toString(),
                    localId = "android-${UUID.randomUUID()}",
                    imClientId = SharedPreferenceUtil.get("client_id", "")
                )
                viewModel.updateMessageContent(
                    messageId,
                    string(com.ralrofen.message.R.string.sender_recall),
                    extraUserData?.roomId.toString(),
                    MessageTypeEnum.RECALL.value,
                    MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
                )
                WsManager.getDefault()?.sendMessage(JsonUtil.toJson(reactionSendEntity))
                MsgRecallEditHelper.instance.addCanEditRecallMsg(item)
                showRecalled(messageId)
                viewModel.getChatListByRoomId(extraUserData?.roomId.toString()) {
                    // The room is read back from the store after the recall; the free-message tip
                    // flag is cleared when it was set and no text, image, voice or video
                    // conversation is left, and nothing here sets it back to true.
                    if (chatMerge.addCanMessageForFreeTip && !checkIsShowTips(it)) {
                        chatMerge.addCanMessageForFreeTip = false
                    }
                }
            }
        ).show()
    }

    /**
     * Returns true if any conversation has type text, image, voice or video; an empty list gives
     * false. Example: [reply, image] gives true, and [reply] gives false. The loop keeps going
     * after a hit, but the result stays the same.
     */
    private fun checkIsShowTips(dataList: List<Conversation>): Boolean {
        var isShow = false
        for (it in dataList) {
            if (it.messageType == MessageTypeIdEnum.TEXT.value ||
                it.messageType == MessageTypeIdEnum.IMAGE.value ||
                it.messageType == MessageTypeIdEnum.VOICE.value ||
                it.messageType == MessageTypeIdEnum.VIDEO.value
            ) {
                isShow = true
            }
        }
        return isShow
    }

    /**
     * Opens the reaction popup. The arguments enable copy for text, reply and auto-reply, unsend
     * when showRecall is true, and reply for text, reply, image and voice; the first lambda
     * handles a tap on a reaction icon and the second handles a tap on a menu item.
     */
    private fun showReactionPopupWindow(
        content: String,
        view: View,
        messageId: String,
        messageType: String,
        imageTypeUrl: String,
        created: Long,
        showRecall: Boolean = true,
        roomId: String,
        reactionInfo: MutableList<ReactionInfo>,
        voiceDuration: String,
        item: ChatMessageViewEntity
    ) {
        if (messageId.isEmpty() || views.layoutInput.visibility != View.VISIBLE) return
        ChatPopUtils.getInstance().showReaction(
            view,
            views.rvList,
            views.rootLinearReactionView,
            (messageType == MessageTypeIdEnum.TEXT.value.toString()
                    || messageType == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value.toString()
                    || messageType == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value.toString()),
            showRecall,
            (messageType == MessageTypeIdEnum.TEXT.value.toString()
                    || messageType == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value.toString()
                    || messageType == MessageTypeIdEnum.IMAGE.value.toString()
                    || messageType == MessageTypeIdEnum.VOICE.value.toString()),
            {
                // Each reaction branch logs its analytics event, reads this user's current flag
                // for that type, then toggles it through sendReactionMessage.
                if (it.id == MessageReactionTypeIdEnum.LOVE.value) { // love
                    AnalysisHelper.logEvent("Message_Emoji_Heart_Click")
                    val status = getReactionStatus(
                        reactionInfo,
                        MessageReactionTypeIdEnum.LOVE.value.toString()
                    )
                    sendReactionMessage(
                        msgId = messageId,
                        roomId = roomId,
                        reactionTypeId = MessageReactionTypeIdEnum.LOVE.value,
                        reactionStatus = status,
                        reactionInfo = reactionInfo,
                    )
                } else if (it.id == MessageReactionTypeIdEnum.KISS.value) { // wink
                    AnalysisHelper.logEvent("Message_Emoji_Wink_Click")
                    val status = getReactionStatus(
                        reactionInfo,
                        MessageReactionTypeIdEnum.KISS.value.toString()
                    )
                    sendReactionMessage(
                        msgId = messageId,
                        roomId = roomId,
                        reactionTypeId = MessageReactionTypeIdEnum.KISS.value,
                        reactionStatus = status,
                        reactionInfo = reactionInfo
                    )
                } else if (it.id == MessageReactionTypeIdEnum.AGREE.value || it.id == MessageReactionTypeIdEnum.NICE.value) { // nice
                    AnalysisHelper.logEvent("Message_Emoji_Agree_Click")
                    val status = getReactionStatus(
                        reactionInfo,
                        MessageReactionTypeIdEnum.NICE.value.toString()
                    )
                    sendReactionMessage(
                        msgId = messageId,
                        roomId = roomId,
                        reactionTypeId = MessageReactionTypeIdEnum.NICE.value,
                        reactionStatus = status,
                        reactionInfo = reactionInfo
                    )
                }
            }
        ) {
            when (it.id) {
                com.ralrofen.message.R.id.ll_copy -> {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val mClipData = ClipData.newPlainText("copy message", content)
                    cm.setPrimaryClip(mClipData)

                }

                com.ralrofen.message.R.id.ll_unsent -> sendRecallMessage(messageId, created, item)

                // Reply stores the quoted message as JSON under a key that ends with the other
                // user's id, so each chat keeps its own reply draft. After that it hands the
                // entity to chatMerge, switches the input to reply mode, and opens the keyboard
                // with a delay argument of 100.
                com.ralrofen.message.R.id.ll_reply -> {
                    AnalysisHelper.logEvent("MESSAGE_REPLY_CLICK")
                    val cacheEntity = MessageReplyCacheEntity().apply {
                        this.content = content
                        this.messageId = messageId
                        this.imageTypeUrl = imageTypeUrl
                        this.messageType = messageType
                        this.voiceDuration = voiceDuration
                    }
                    SharedPreferenceUtil.put(
                        "KEY_USER_MSG_DRAFT_REPLY" + extraUserData?.userId.toString(),
                        JsonUtil.toJson(cacheEntity)
                    )
                    chatMerge.sendReplyMessage(cacheEntity)
                    chatMerge.replyMessageAction()
                    showSoftInput(lifecycleOwner, views.etInput,100)
                }
            }
        }
    }

    /**
     * Resends the failed message at position. Only rows with a live frame are handled. Each
     * rebuilt entity keeps the frame's localId and sets resend = 1, so the status update by
     * localId at the end reaches the same row.
     */
    fun reSendFailedMessage(dataList: ArrayList<ChatMessageViewEntity>, position: Int) {
        val item = dataList[position]
        if (item.webSocketData == null) return
        val canChat = chatMerge.canChat
        // When the chat is open, the branch is chosen by type; otherwise the user is at most sent
        // to the upgrade page.
        if (canChat) {
            when (item.webSocketData!!.typeId) {
                // Text and icon or animated stickers resend only their message text.
                MessageTypeIdEnum.TEXT.value,
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value,
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value,
                    -> {
                    val bean = SendMessageEntity(
                        type = item.webSocketData!!.type,
                        typeId = item.webSocketData!!.typeId,
                        to = extraUserData?.userId ?: "",
                        message = item.webSocketData!!.message,
                        localId = item.webSocketData!!.localId,
                        roomId = extraUserData?.roomId.toString(),
                        resend = 1
                    )
                    chatMerge.sendMessage(bean)
                }

                // Custom stickers also carry their attachId and url, with send_detected fixed to
                // 0.
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value -> {
                    val bean = SendMessageEntity(
                        type = item.webSocketData!!.type,
                        typeId = item.webSocketData!!.typeId,
                        to = extraUserData?.userId ?: "",
                        message = item.webSocketData!!.message,
                        localId = item.webSocketData!!.localId,
                        roomId = extraUserData?.roomId.toString(),
                        attachId = item.webSocketData!!.attachId ?: "",
                        url = item.webSocketData!!.url,
                        send_detected = 0,
                        resend = 1
                    )
                    chatMerge.sendMessage(bean)
                }

                MessageTypeIdEnum.IMAGE.value -> {
                    // 两种发送：http失败 和 local失败
                    val url = item.webSocketData!!.url
                    // A url starting with "http" means the image was already uploaded and only the
                    // send failed, so the url is sent again; send_detected follows the bool
                    // resource.
                    if (url.startsWith("http")) { // http失败
                        val bean = SendMessageEntity(
                            type = item.webSocketData!!.type,
                            typeId = item.webSocketData!!.typeId,
                            to = extraUserData?.userId ?: "",
                            message = item.webSocketData!!.message,
                            localId = item.webSocketData!!.localId,
                            roomId = extraUserData?.roomId.toString(),
                            attachId = item.webSocketData!!.attachId ?: "",
                            url = url,
                            send_detected = if (boolean(R.bool.app_send_image_detect)) 1 else 0, // 自动检测是否开启，开启则优先走图片检测
                            resend = 1,
                        )
                        chatMerge.sendMessage(bean)
                    } else { // local失败
                        try {
                            // 1. 处理文件不存在的情况
                            if (!FileUtils.isFileExists(url)) {
                                ToastUtils.textToast(string(R.string.chat_fragment_file_not_found))
                                return
                            }

                            // 2. 直接进行压缩上传
                            item.webSocketData?.let { data ->
                                chatMerge.compressorAndSendImage(
                                    data.localPhotoPath, 
                                    data.localId, 
                                    data.localPhotoPath
                                )
                            }

                        } catch (e: Exception) {
                            // If the check or the call throws, the error is logged and compression
                            // is started again with the url as the source path.
                            Flog.e(e.message)
                            chatMerge.compressorAndSendImage(url, 
                                item.webSocketData!!.localId, 
                                item.webSocketData!!.localPhotoPath)
                        }
                    }
                }

                MessageTypeIdEnum.VOICE.value -> {
                    val voiceUrl = item.webSocketData?.url
                    // The duration text is parsed to Int; text that does not parse becomes 0, and
                    // a missing duration stays null. Example: "12" gives 12 and a resend, while
                    // "abc" gives 0 and returns.
                    val voiceDuration = item.webSocketData?.duration?.let {
                        try {
                            it.toInt()
                        } catch (e: Exception) {
                            0
                        }
                    }
                    if (voiceUrl != null && voiceDuration != null && voiceDuration > 0) {
                        // An http url is resent as a SAY-type voice frame with the audio summary
                        // text as its message.
                        if (voiceUrl.startsWith("http")) { // http失败
                            val bean = SendMessageEntity(
                                to = extraUserData?.userId ?: "",
                                type = MessageTypeEnum.SAY.value,
                                typeId = MessageTypeIdEnum.VOICE.value,
                                localId = item.webSocketData!!.localId,
                                attachId = item.webSocketData!!.attachId ?: "",
                                message = string(com.ralrofen.message.R.string.summary_audio),
                                url = voiceUrl,
                                roomId = extraUserData?.roomId.toString(),
                                duration = voiceDuration,
                                localPhotoPath = item.webSocketData!!.localPhotoPath,
                                resend = 1
                            )
                            chatMerge.sendMessage(bean)
                        } else { // local失败
                            try {
                                // A local voice file is read from localPhotoPath; an empty path
                                // returns without a status change, and a missing file shows a
                                // toast first. The file goes out through sendAudioFile with the
                                // parsed duration and the row's own localId.
                                val localPath = item.webSocketData?.localPhotoPath
                                if (!localPath.isNullOrEmpty()) {
                                    if (!FileUtils.isFileExists(localPath)) {
                                        ToastUtils.textToast(string(R.string.chat_fragment_file_not_found))
                                        return
                                    }

                                    chatMerge.sendAudioFile(File(localPath), voiceDuration, item.localId)
                                } else {
                                    return
                                }
                            } catch (e: Exception) {
                                // A thrown error is only logged; the call still goes on to mark
                                // the row SENDING below.
                                Flog.e(e.message)
                            }
                        }
                    } else {
                        return
                    }
                }
            }
            // Reached after any branch that did not return: the row is matched by localId with an
            // empty message id and marked SENDING.
            viewModel.updateConversationMessageStatus(
                "", item.webSocketData!!.localId, MessageStatusEnum.SENDING.value,
                extraUserData?.roomId.toString()
            )
        } else {
            // With no user nothing happens; a non-gold user is sent to upgrade and the row is
            // marked SEND_FAILED when it has a localId; a gold user who cannot chat gets no
            // change.
            val user = UserManager.getInstance().user ?: return
            if (!user.isGold) {
                chatMerge.goToUpgrade()
                if (item.webSocketData!!.localId.isNotEmpty()) {
                    viewModel.updateConversationMessageStatus(
                        "", item.webSocketData!!.localId, MessageStatusEnum.SEND_FAILED.value,
                        extraUserData?.roomId.toString()
                    )
                }
            }
        }

    }

    fun updateBoltMessageOp(messageId: String) {
        // Whole seconds from integer division of the millisecond clock. Example: 1234567 ms gives
        // 1234.
        val now = System.currentTimeMillis() / 1000
        viewModel.updateBoltMessageOp(messageId, now)
    }

    fun updateBoltMessageSelf(messageId: String) {
        // Same seconds value as above, sent to the store's own-message counterpart.
        val now = System.currentTimeMillis() / 1000
        viewModel.updateBoltMessageSelf(messageId, now)
    }

    /**
     * Only takes a reaction back: it returns unless the row's list holds an entry of emojiType
     * with reacted = 1. It then runs the same toggle as the popup, so status 2 removes the entry
     * and sends the cancel frame. It reads the frame's list when there is one, but always uses the
     * row's historyId and roomId.
     */
    fun cancelEmojiStatus(emojiType: Int, chatMessageViewEntity: ChatMessageViewEntity) {
        val reactionInfo = if (chatMessageViewEntity.webSocketData != null) {
            chatMessageViewEntity.webSocketData!!.reactionInfo
        } else {
            chatMessageViewEntity.reactionInfo
        }
        val currentReactionInfo = reactionInfo.firstOrNull { it.type == emojiType }
        // A missing entry or one that is only the other user's (reacted not 1) leaves the list
        // untouched.
        if (currentReactionInfo == null || currentReactionInfo.reacted != 1) {
            return
        }
        val messageId = chatMessageViewEntity.historyId
        val roomId = chatMessageViewEntity.roomId
        if (emojiType == MessageReactionTypeIdEnum.LOVE.value) { // love
            AnalysisHelper.logEvent("Message_Emoji_Heart_Click")
            val status = getReactionStatus(
                reactionInfo,
                MessageReactionTypeIdEnum.LOVE.value.toString()
            )
            sendReactionMessage(
                msgId = messageId,
                roomId = roomId,
                reactionTypeId = MessageReactionTypeIdEnum.LOVE.value,
                reactionStatus = status,
                reactionInfo = reactionInfo,
            )
        } else if (emojiType == MessageReactionTypeIdEnum.KISS.value) { // wink
            AnalysisHelper.logEvent("Message_Emoji_Wink_Click")
            val status = getReactionStatus(
                reactionInfo,
                MessageReactionTypeIdEnum.KISS.value.toString()
            )
            sendReactionMessage(
                msgId = messageId,
                roomId = roomId,
                reactionTypeId = MessageReactionTypeIdEnum.KISS.value,
                reactionStatus = status,
                reactionInfo = reactionInfo
            )
        } else if (emojiType == MessageReactionTypeIdEnum.AGREE.value || emojiType == MessageReactionTypeIdEnum.NICE.value) { // nice
            // For emojiType AGREE the check above found the AGREE entry, but the lookup and the
            // frame use NICE, as in the popup.
            AnalysisHelper.logEvent("Message_Emoji_Agree_Click")
            val status = getReactionStatus(
                reactionInfo,
                MessageReactionTypeIdEnum.NICE.value.toString()
            )
            sendReactionMessage(
                msgId = messageId,
                roomId = roomId,
                reactionTypeId = MessageReactionTypeIdEnum.NICE.value,
                reactionStatus = status,
                reactionInfo = reactionInfo
            )
        }
    }
}
