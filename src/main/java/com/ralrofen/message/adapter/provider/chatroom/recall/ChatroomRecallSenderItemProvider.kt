/*
 * Binds the chat room row shown for a message the user unsent; its only text is a fixed notice
 * from a string resource.
 */
package com.ralrofen.message.adapter.provider.chatroom.recall

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatroomRecallSenderItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The plain recall type value, without the receive offset that the receiving providers add.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
    override val layoutId = R.layout.item_conversation_recall_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        helper.setText(R.id.tv_conversation, string(R.string.sender_recall))
    }
}
