/*
 * Registers the row for sent likes, mapping the bare like type to its layout; binding adds nothing
 * beyond the base provider.
 */
package com.ralrofen.message.adapter.provider.like

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationLikeSenderItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    override val itemViewType: Int
        get() = MessageTypeIdEnum.LIKE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_like_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        // Only the base binding runs; this override changes no behavior.
        super.convert(helper, item)
    }
}
