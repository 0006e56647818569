/*
 * Binds a received match message to the match-receive layout, and its convert adds nothing beyond
 * the base provider's binding.
 */
package com.ralrofen.message.adapter.provider.match

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationMatchReceiverItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        // The receive offset is added to the match id so this row type differs from the sender
        // provider's bare match id.
        return MessageTypeIdEnum.MATCH.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_match_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
    }
}
