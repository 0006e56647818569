/*
 * Renders chat-room messages for a report view. Each ViewModelWithFlag maps to one of sixteen
 * registered providers, a sender and a receiver variant for each of text, reply, unknown, recall,
 * image and three sticker kinds. getItemType takes the message type from webSocketData when
 * present and otherwise from the history messageType. Any type outside the supported set collapses
 * to MESSAGE_TYPE_UN_KNOW, and received messages get MESSAGE_TYPE_FOR_RECEIVE.value added. The
 * intermediate value passes through the mutable type field, which getType writes and getItemType
 * reads straight after.
 */
package com.ralrofen.message.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.message.adapter.provider.chatroom.image.ReportChatRoomImageReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.image.ReportChatRoomImageSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.recall.ReportChatroomRecallReceiverItemProvider
import com.ralrofen.message.adapter.provider.chatroom.recall.ReportChatroomRecallSenderItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.report.ReportChatRoomStickerAnimReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.report.ReportChatRoomStickerAnimSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.report.ReportChatRoomStickerCustomReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.report.ReportChatRoomStickerCustomSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.report.ReportChatRoomStickerIconReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.report.ReportChatRoomStickerIconSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text.ReportChatRoomReceiveTextItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text.ReportChatRoomSendTextItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text_reply.ReportChatRoomReceiveTextReplyItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text_reply.ReportChatRoomSendTextReplyItemProvider
import com.ralrofen.message.adapter.provider.chatroom.unknow.ReportChatRoomUnKnowSenderItemProvider
import com.ralrofen.message.adapter.provider.chatroom.unknow.ReportChatroomUnKnowReceiverItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum.IMAGE
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_REPLY
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW
import com.ralrofen.message.msgenum.MessageTypeIdEnum.TEXT
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomProviderMultiAdapter : BaseProviderMultiAdapter<ViewModelWithFlag>() {
    /**
     * The order of registration does not pick a provider: BaseProviderMultiAdapter chooses the one
     * whose itemViewType equals the value getItemType returns.
     */
    init {
        addItemProvider(ReportChatRoomSendTextItemProvider())
        addItemProvider(ReportChatRoomReceiveTextItemProvider())
        addItemProvider(ReportChatRoomSendTextReplyItemProvider())
        addItemProvider(ReportChatRoomReceiveTextReplyItemProvider())
        addItemProvider(ReportChatRoomUnKnowSenderItemProvider())
        addItemProvider(ReportChatroomUnKnowReceiverItemProvider())
        addItemProvider(ReportChatroomRecallSenderItemProvider())
        addItemProvider(ReportChatroomRecallReceiverItemProvider())
        addItemProvider(ReportChatRoomImageSendItemProvider())
        addItemProvider(ReportChatRoomImageReceiveItemProvider())

        addItemProvider(ReportChatRoomStickerAnimSendItemProvider())
        addItemProvider(ReportChatRoomStickerAnimReceiveItemProvider())
        addItemProvider(ReportChatRoomStickerIconSendItemProvider())
        addItemProvider(ReportChatRoomStickerIconReceiveItemProvider())
        addItemProvider(ReportChatRoomStickerCustomSendItemProvider())
        addItemProvider(ReportChatRoomStickerCustomReceiveItemProvider())
    }

    /**
     * For example, a received TEXT message returns TEXT.value + MESSAGE_TYPE_FOR_RECEIVE.value. A
     * sent message of an unsupported type returns MESSAGE_TYPE_UN_KNOW.value.
     */
    override fun getItemType(data: List<ViewModelWithFlag>, position: Int): Int {
        val item = data[position].item
        // WebSocket data takes precedence over the history fields. The return inside run leaves
        // getItemType, so the history path runs only when webSocketData is null. The type reads
        // are qualified because the receiver inside run is the socket data.
        item.webSocketData?.run {
            getType(typeId)
            return if (item.isWebSocketItemSender()) this@ReportChatRoomProviderMultiAdapter.type else this@ReportChatRoomProviderMultiAdapter.type + MESSAGE_TYPE_FOR_RECEIVE.value
        }
        getType(item.messageType)
        // History items use isHistoryItemSender instead of the socket sender check to choose
        // between sender and receiver.
        return if (item.isHistoryItemSender()) type else type + MESSAGE_TYPE_FOR_RECEIVE.value
    }

    /**
     * Returns nothing and leaves its result in type. An exception from fromInt, or any id outside
     * the seven listed types, becomes MESSAGE_TYPE_UN_KNOW, so unrecognised ids are shown in the
     * unknown rows instead of failing.
     */
    private fun getType(targetType: Int) {
        this.type = try {
            val messageType = MessageTypeIdEnum.fromInt(targetType)
            messageType.run {
                if (this == TEXT
                    || this == MESSAGE_TYPE_REPLY
                    || this == IMAGE
                    || this == MESSAGE_TYPE_STICKER_ICON
                    || this == MESSAGE_TYPE_STICKER_ANIM
                    || this == MESSAGE_TYPE_STICKER_CUSTOM
                    || this == MESSAGE_TYPE_RE_CALL
                ) {
                    this.value
                } else {
                    MESSAGE_TYPE_UN_KNOW.value
                }
            }
        } catch (e: Exception) {
            MESSAGE_TYPE_UN_KNOW.value
        }
    }

    /**
     * Scratch value shared by getType and getItemType. It holds only the most recently computed
     * type, so it is meaningful only right after getType runs.
     */
    var type: Int = MESSAGE_TYPE_UN_KNOW.value
}
