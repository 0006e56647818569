/*
 * Builds the receive-side recall row. Its view type is the recall value plus the receive offset,
 * and its only text is the recall resource filled in with the partner name.
 */
package com.ralrofen.message.adapter.provider.recall

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * Tells that the other user unsent a message.
 */
class ConversationRecallReceiverItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_recall_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The name is passed as the format argument of the resource, so that string needs one
        // placeholder to take it.
        helper.setText(R.id.tv_conversation, string(R.string.receiver_recall, chatUserName))
    }
}
