/*
 * Chooses which row layout each chat-history message gets in a list adapter built on
 * BaseRecyclerViewAdapterHelper's provider pattern. The init block registers sender and receiver
 * providers for text, image, voice, reply, unknown and burn-after-reading rows. For each row,
 * getItemType reads the message's type code from the history fields or from webSocketData, and
 * getType narrows it to a supported type. getType leaves that result in the shared type field, and
 * getItemType reads it back at once. Rows from the other party get the type shifted by
 * MESSAGE_TYPE_FOR_RECEIVE.
 */
package com.ralrofen.message.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.message.adapter.provider.image.ConversationBurnAfterReadingReceiveProvider
import com.ralrofen.message.adapter.provider.image.ConversationBurnAfterReadingSendProvider
import com.ralrofen.message.adapter.provider.image.ReportHistoryImageReceiverItemProvider
import com.ralrofen.message.adapter.provider.image.ReportHistoryImageSendItemProvider
import com.ralrofen.message.adapter.provider.text.ReportHistoryReceiveTextItemProvider
import com.ralrofen.message.adapter.provider.text.ReportHistorySendTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ReportHistoryReceiveReplyTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ReportHistorySendReplyTextItemProvider
import com.ralrofen.message.adapter.provider.unknow.ConversationUnKnowReceiverItemProvider
import com.ralrofen.message.adapter.provider.unknow.ConversationUnKnowSenderItemProvider
import com.ralrofen.message.adapter.provider.voice.ReportHistoryVoiceReceiverItemProvider
import com.ralrofen.message.adapter.provider.voice.ReportHistoryVoiceSenderItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ReportHistoryProviderMultiAdapter(
    private val lifecycleOwner: LifecycleOwner
) : BaseProviderMultiAdapter<ChatMessageViewEntity>() {


    /**
     * Scratch value that getType writes and getItemType reads in the same call. Its value only
     * means something right after getType has run.
     */
    var type: Int = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value

    /**
     * Writes the result into type instead of returning it. A value fromInt cannot map, or a type
     * this list has no provider for, falls back to MESSAGE_TYPE_UN_KNOW. Bolt messages keep their
     * type only when need_message_bolt is true; otherwise they render as unknown.
     */
    private fun getType(value: Int) {
        try {
            // If fromInt throws for a code it does not know, the catch below sets the type to
            // unknown, so a bad code never breaks binding.
            val mtie = MessageTypeIdEnum.fromInt(value)
            type = if (mtie.value == MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value) {
                if (R.bool.need_message_bolt.boolean()) {
                    mtie.value
                } else {
                    MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
                }
            } else if (mtie == MessageTypeIdEnum.TEXT || mtie == MessageTypeIdEnum.IMAGE || mtie == MessageTypeIdEnum.VOICE || mtie == MessageTypeIdEnum.MESSAGE_TYPE_REPLY) {
                mtie.value
            } else {
                MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
            }
        } catch (e: Exception) {
            type = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
        }
    }

    /**
     * Each registered provider's item type must match one of the values returned here. A type with
     * no provider cannot be bound.
     */
    override fun getItemType(data: List<ChatMessageViewEntity>, position: Int): Int {
        val item = data[position]
        // Items without webSocketData are history records, so their type and side come from the
        // history fields. Items with webSocketData take both from the socket payload instead.
        if (item.webSocketData == null) {
            getType(item.messageType)
            return if (item.isHistoryItemSender()) {
                type
            } else {
                // A receiver row keeps the same base type plus the receive offset. This lets one
                // message type map to two separate providers, one for each side.
                type + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
            }
        } else {
            // This branch runs only when webSocketData was non-null at the check above.
            getType(item.webSocketData!!.typeId)
            return if (item.isWebSocketItemSender()) {
                type
            } else {
                type + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
            }
        }
    }

    /**
     * Every provider is added when the adapter is built. The lifecycleOwner from the constructor
     * is passed only to the two voice providers.
     */
    init {
        addItemProvider(ReportHistorySendTextItemProvider())
        addItemProvider(ReportHistoryReceiveTextItemProvider())
        addItemProvider(ReportHistoryImageSendItemProvider())
        addItemProvider(ReportHistoryImageReceiverItemProvider())
        addItemProvider(ReportHistoryVoiceReceiverItemProvider(lifecycleOwner))
        addItemProvider(ReportHistoryVoiceSenderItemProvider(lifecycleOwner))
        addItemProvider(ConversationUnKnowSenderItemProvider())
        addItemProvider(ConversationUnKnowReceiverItemProvider())
        addItemProvider(ReportHistoryReceiveReplyTextItemProvider())
        addItemProvider(ReportHistorySendReplyTextItemProvider())
        addItemProvider(ConversationBurnAfterReadingSendProvider())
        addItemProvider(ConversationBurnAfterReadingReceiveProvider())
    }
}
