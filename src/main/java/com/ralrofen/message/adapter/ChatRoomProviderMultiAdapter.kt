/*
 * Chooses a row layout for each chat room message by turning its message type id into a view type,
 * and the library then hands the row to the registered provider whose declared item type matches.
 * getItemType reads the type id from a history record or from a live web-socket payload. It passes
 * the id through getType, which writes the result into the shared field type. If the current user
 * did not send the message, getItemType adds a receive offset. Sent and received messages of one
 * kind therefore get different providers.
 */
package com.ralrofen.message.adapter

import android.view.View
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.message.adapter.provider.chatroom.image.ChatRoomImageReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.image.ChatRoomImageSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.recall.ChatroomRecallReceiverItemProvider
import com.ralrofen.message.adapter.provider.chatroom.recall.ChatroomRecallSenderItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.ChatRoomStickerAnimReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.ChatRoomStickerAnimSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.ChatRoomStickerCustomReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.ChatRoomStickerCustomSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.ChatRoomStickerIconReceiveItemProvider
import com.ralrofen.message.adapter.provider.chatroom.sticker.ChatRoomStickerIconSendItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text.ChatRoomReceiveTextItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text.ChatRoomSendTextItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text_reply.ChatRoomReceiveTextReplyItemProvider
import com.ralrofen.message.adapter.provider.chatroom.text_reply.ChatRoomSendTextReplyItemProvider
import com.ralrofen.message.adapter.provider.chatroom.unknow.ChatRoomUnKnowSenderItemProvider
import com.ralrofen.message.adapter.provider.chatroom.unknow.ChatroomUnKnowReceiverItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReactionInfoIncludeMsgId
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatRoomProviderMultiAdapter(
    clickShowReactionCallback: ((
        reactionInfo: ReactionInfoIncludeMsgId,
        emojis: View,
        listReactionInfo1: MutableList<ReactionInfo>,
        messageTypeId: String
    ) -> Unit)? = null

) :
    BaseProviderMultiAdapter<ViewModelWithFlag>() {

    /**
     * Scratch state written by getType and read right after it in getItemType. Between calls it
     * only holds the result for the last row typed.
     */
    var type = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value

    init {
        // Of all the providers, only the send-text provider gets the reaction callback. When the
        // callback is null, nothing is passed on for reactions.
        addItemProvider(
            ChatRoomSendTextItemProvider(
                clickShowReactionCallback
            )
        )
        addItemProvider(ChatRoomReceiveTextItemProvider())
        addItemProvider(ChatRoomSendTextReplyItemProvider())
        addItemProvider(ChatRoomReceiveTextReplyItemProvider())
        addItemProvider(ChatRoomUnKnowSenderItemProvider())
        addItemProvider(ChatroomUnKnowReceiverItemProvider())
        addItemProvider(ChatroomRecallReceiverItemProvider())
        addItemProvider(ChatroomRecallSenderItemProvider())
        addItemProvider(ChatRoomImageReceiveItemProvider())
        addItemProvider(ChatRoomImageSendItemProvider())
        addItemProvider(ChatRoomStickerAnimReceiveItemProvider())
        addItemProvider(ChatRoomStickerAnimSendItemProvider())
        addItemProvider(ChatRoomStickerIconReceiveItemProvider())
        addItemProvider(ChatRoomStickerIconSendItemProvider())
        addItemProvider(ChatRoomStickerCustomReceiveItemProvider())
        addItemProvider(ChatRoomStickerCustomSendItemProvider())
    }

    /**
     * The view type is the base type, plus MESSAGE_TYPE_FOR_RECEIVE.value for messages from
     * others.
     */
    override fun getItemType(data: List<ViewModelWithFlag>, position: Int): Int {
        // A row with no webSocketData is a history record, so its type and sender come from
        // messageType and isHistoryItemSender.
        if (data[position].item.webSocketData == null) {
            getType(messageTypeId = data[position].item.messageType)
            return if (data[position].item.isHistoryItemSender()) {
                type
            } else {
                // For example, an IMAGE from someone else yields IMAGE.value +
                // MESSAGE_TYPE_FOR_RECEIVE.value, and the receive image provider handles it.
                type + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
            }
        }
        // A live message takes its id from webSocketData.typeId. The non-null assertion holds here
        // because the null case already returned above.
        getType(messageTypeId = data[position].item.webSocketData!!.typeId)
        return if (data[position].item.isWebSocketItemSender()) {
            type
        } else {
            type + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
        }
    }

    /**
     * Returns nothing; it only overwrites the type field, so getItemType must call it before
     * reading type.
     */
    private fun getType(messageTypeId: Int) {
        type = try {
            // The local type shadows the field. Inside the when it is the parsed enum, not the
            // class property.
            when (val type = MessageTypeIdEnum.fromInt(messageTypeId)) {
                MessageTypeIdEnum.TEXT,
                MessageTypeIdEnum.MESSAGE_TYPE_REPLY,
                MessageTypeIdEnum.IMAGE,
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON,
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM,
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM,
                MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL -> {
                    type.value
                }

                else -> {
                    // Any other enum value maps to the unknown id, so the unknown sender and
                    // receiver providers render it.
                    MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
                }
            }
        } catch (_: Exception) {
            // If fromInt throws for an id it cannot map, the row also falls back to the unknown
            // type instead of failing the list.
            MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
        }
    }
}
