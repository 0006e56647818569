/*
 * Shows a received tip by copying the content of the item's webSocketData into the text view,
 * after the base binding has run.
 */
package com.ralrofen.message.adapter.provider.tips

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationTipsReceiverItemProvider : MessageBaseItemProvider() {
    /**
     * The FOR_RECEIVE value added to the tips type separates received tips from sent ones, even
     * though both use the same layout.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_TIPS.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_tips_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // When webSocketData is null this provider does not touch the text view.
        if (item.webSocketData != null) {
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
        }
    }
}
