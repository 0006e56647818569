/*
 * Binds the received row of a first-date ideas message, taking the text from the live socket data
 * when present and from the stored message otherwise.
 */
package com.ralrofen.message.adapter.provider.ideas

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationIdeasReceiverItemProvider : MessageBaseItemProvider() {
    /**
     * The ideas type value plus the receive offset.
     */
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.FIRST_DATE_IDEAS.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_ideas_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Trimmed, with runs of line breaks collapsed to one, as on the sent side.
        val text = item.webSocketData?.content ?: item.message
        // Two or more consecutive breaks of any style become one \n. For example, Hi\r\n\r\nthere
        // shows as Hi\nthere, while a single break stays as it is.
        helper.setText(
            R.id.tvConversationContent,
            text.trim().replace("(\\r\\n|\\n\\r|\\n|\\r){2,}".toRegex(), "\n")
        )
    }
}
