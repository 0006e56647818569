/*
 * Binds a sent video message row by running the shared base binding and then writing text into the
 * tv_conversation view.
 */
package com.ralrofen.message.adapter.provider.video

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationVideoSenderItemProvider : MessageBaseItemProvider() {

    override val itemViewType = MessageTypeIdEnum.VIDEO.value
    override val layoutId = R.layout.item_conversation_video_send



    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The text comes from the entity's own message when it has no webSocketData, and from that
        // data's content otherwise.
        if (item.webSocketData == null) {
            helper.setText(R.id.tv_conversation, item.message)
        } else {
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
        }
    }
}
