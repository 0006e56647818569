/*
 * Binds the user's own match message to the match-send layout, and its convert relies entirely on
 * the base provider's binding.
 */
package com.ralrofen.message.adapter.provider.match

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationMatchSenderItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        // This is the bare match id with no receive offset; the receiver provider adds that offset
        // to keep the two row types apart.
        return MessageTypeIdEnum.MATCH.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_match_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
    }
}
