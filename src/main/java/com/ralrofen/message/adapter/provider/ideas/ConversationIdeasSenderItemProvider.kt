/*
 * Shows the text of a first-date-ideas message in the send layout, taking it from the live socket
 * payload when there is one and from the stored message otherwise, with surrounding blank space
 * trimmed and repeated line breaks collapsed.
 */
package com.ralrofen.message.adapter.provider.ideas

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationIdeasSenderItemProvider : MessageBaseItemProvider() {
    override val itemViewType = MessageTypeIdEnum.FIRST_DATE_IDEAS.value
    override val layoutId = R.layout.item_conversation_ideas_send


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // When the socket payload is present its content is used, even if the stored message also
        // holds text.
        if (item.webSocketData == null) {
            helper.setText(R.id.tvConversationContent, item.message.replaceStr())
        } else {
            helper.setText(R.id.tvConversationContent, item.webSocketData!!.content.replaceStr())
        }
    }

    // Trims the text and collapses runs of two or more line breaks into one
    private fun String.replaceStr(): String {
        // Example: "  a\n\n\r\nb  " becomes "a\nb", because the three breaks match as one run. A
        // single line break needs no run of two, so it is kept.
        return this.trimEnd().trimStart().replace("(\\r\\n|\\n\\r|\\n|\\r){2,}".toRegex(), "\n")
    }
}
