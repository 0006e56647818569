/*
 * Shows a tip the local user sent by putting the content of the item's webSocketData into the text
 * view, after the base binding.
 */
package com.ralrofen.message.adapter.provider.tips

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationTipsSenderItemProvider : MessageBaseItemProvider() {
    /**
     * Sent tips use the bare tips type value; the receiver provider adds FOR_RECEIVE to the same
     * value.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_TIPS.value

    override val layoutId: Int = R.layout.item_conversation_tips_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Without webSocketData the text view is not set here.
        if (item.webSocketData != null) {
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
        }
    }
}
