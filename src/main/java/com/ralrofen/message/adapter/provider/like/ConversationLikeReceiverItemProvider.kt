/*
 * Registers the row for received likes: it pairs a view type with its layout and leaves all
 * binding to the base provider.
 */
package com.ralrofen.message.adapter.provider.like

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationLikeReceiverItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    /**
     * Like value plus the receive offset, while the send-side like provider uses the bare like
     * value.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.LIKE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_like_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
    }
}
